package aries.control.bci.filter;

public class MethodPointCutFilter extends IgnorePointCutFilter {

    @Override
    public void refresh() {
        createIgnore("profile_method_ignore_class", "profile_method_ignore_super", "profile_method_ignore_interface", "profile_method_ignore_pattern");
    }
}
