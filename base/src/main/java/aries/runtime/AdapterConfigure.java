package aries.runtime;

import aries.base.config.ConfigCache;
import aries.base.profile.IAdapterCustomMethod;
import aries.runtime.tracer.adapter.ProfileAdapter;

/**
 * adapter_* 설정 값의 클래스를 프로파일 어댑터로 등록한다.
 * 값이 비어 있으면 기본 어댑터로 돌아간다.
 */
public class AdapterConfigure {

    private static final AdapterConfigure INSTANCE = new AdapterConfigure();

    private AdapterConfigure() {
    }

    public static AdapterConfigure getInstance() {
        return INSTANCE;
    }

    public void setAllAdapter() {
        setAdapter(IAdapterHttpService.class, "adapter_http_service");
        setAdapter(IAdapterService.class, "adapter_service");
        setAdapter(IAdapterServiceName.class, "adapter_service_name");
        setAdapter(IAdapterMethod.class, "adapter_method");
        setAdapter(IAdapterExternalCall.class, "adapter_externalcall");
        setAdapter(IAdapterGuid.class, "adapter_guid");
        setAdapter(IAdapterUser.class, "adapter_user");
        setAdapter(IAdapterCustomMethod.class, "adapter_custom_method");
    }

    private void setAdapter(Class<?> type, String configKey) {
        ProfileAdapter.setAdapter(type.getName(), ConfigCache.getValue(configKey));
    }
}
