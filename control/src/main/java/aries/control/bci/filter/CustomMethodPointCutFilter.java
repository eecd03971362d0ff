package aries.control.bci.filter;

public class CustomMethodPointCutFilter extends IgnorePointCutFilter {

    @Override
    public void refresh() {
        createIgnore("profile_custom_ignore_class", "profile_custom_ignore_super", "profile_custom_ignore_interface", "profile_custom_ignore_pattern");
    }
}
