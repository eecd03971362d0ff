package aries.control.bci.filter;

public class ServicePointCutFilter extends IgnorePointCutFilter {

    @Override
    public void refresh() {
        createIgnore("profile_service_ignore_class", "profile_service_ignore_super", "profile_service_ignore_interface", "profile_service_ignore_pattern");
    }
}
