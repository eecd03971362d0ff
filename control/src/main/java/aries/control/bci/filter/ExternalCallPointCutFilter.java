package aries.control.bci.filter;

public class ExternalCallPointCutFilter extends IgnorePointCutFilter {

    @Override
    public void refresh() {
        createIgnore("profile_externalcall_ignore_class", "profile_externalcall_ignore_super", "profile_externalcall_ignore_interface", "profile_externalcall_ignore_pattern");
    }
}
