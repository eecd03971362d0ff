package aries.base.profile;

public interface IAsyncService {

    default Object start(int hash, String fullDescriptor, Object object) {
        return null;
    }

    default void end(Object stat, Throwable throwable) {}
}
