package aries.control.bci.filter;

public class ServiceAppendNamingFilter extends IgnorePointCutFilter {

    @Override
    public void refresh() {
        createIgnore("service_append_naming_ignore_class", "service_append_naming_ignore_super", "service_append_naming_ignore_interface", "service_append_naming_ignore_pattern");
    }
}
