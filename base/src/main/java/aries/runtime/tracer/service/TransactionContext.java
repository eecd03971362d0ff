package aries.runtime.tracer.service;

import aries.base.HttpServletRequest;
import aries.base.HttpServletResponse;
import aries.base.Parameter;
import aries.base.context.InternalContext;
import aries.lang.profile.PiAsyncCall;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ServiceContext;
import aries.runtime.tracer.transaction.MonoEvent;
import aries.runtime.tracer.transaction.TransactionResolver;

/**
 * 트랜잭션의 시작/종료/거부를 TransactionResolver 에 넘길 때의 인자 묶음.
 * by 가 어느 Transaction 이 받을지 정하고, 생성자마다 그 경우에 필요한 값만 채운다.
 */
public class TransactionContext {
    public final TransactionResolver.By by;
    public final MonoEvent.On on;
    public PiAsyncCall webClientAsyncCall;

    private int originHash;
    private String originFullDescriptor;
    private int hash;
    private String fullDescriptor;
    private Parameter parameter;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServiceContext serviceContext;
    private ActiveObject activeObject;
    private Object stat;
    private Throwable throwable;
    private InternalContext internalContext;

    private TransactionContext(TransactionResolver.By by, MonoEvent.On on) {
        this.by = by;
        this.on = on;
    }

    /**
     * 일반 서비스 시작. origin 은 패치된 메소드, 나머지는 (어댑터가 바꿀 수 있는) 서비스 이름이다.
     */
    public TransactionContext(int originHash, String originFullDescriptor, int hash, String fullDescriptor,
            Parameter parameter, TransactionResolver.By by) {
        this(by, null);
        this.originHash = originHash;
        this.originFullDescriptor = originFullDescriptor;
        this.hash = hash;
        this.fullDescriptor = fullDescriptor;
        this.parameter = parameter;
    }

    /**
     * HTTP 서비스 시작.
     */
    public TransactionContext(int hash, String fullDescriptor, HttpServletRequest request,
            HttpServletResponse response, TransactionResolver.By by) {
        this(hash, fullDescriptor, hash, fullDescriptor, null, by);
        this.request = request;
        this.response = response;
    }

    /**
     * 다른 스레드에서 이어지는 (async, reactive, webclient) 트랜잭션의 시작.
     */
    public TransactionContext(int hash, String fullDescriptor, InternalContext internalContext,
            TransactionResolver.By by) {
        this(hash, fullDescriptor, hash, fullDescriptor, null, by);
        this.internalContext = internalContext;
    }

    /**
     * HTTP 서비스 종료.
     */
    public TransactionContext(HttpServletRequest request, HttpServletResponse response, Throwable throwable,
            TransactionResolver.By by) {
        this(by, null);
        this.request = request;
        this.response = response;
        this.throwable = throwable;
    }

    /**
     * HTTP 서비스 거부 판단. 요청, 응답, 트랜잭션은 serviceContext 에서 읽는다.
     */
    public TransactionContext(ServiceContext serviceContext, TransactionResolver.By by) {
        this(by, null);
        this.serviceContext = serviceContext;
    }

    /**
     * 일반 서비스 거부 판단.
     */
    public TransactionContext(String descriptor, Parameter parameter, ActiveObject activeObject,
            TransactionResolver.By by) {
        this(by, null);
        this.fullDescriptor = descriptor;
        this.parameter = parameter;
        this.activeObject = activeObject;
    }

    /**
     * 종료. stat 은 반환 값이나 시작 때 돌려준 상태 객체이다.
     */
    public TransactionContext(Object stat, Throwable throwable, TransactionResolver.By by) {
        this(stat, throwable, null, by, null);
    }

    public TransactionContext(Object stat, Throwable throwable, InternalContext internalContext,
            TransactionResolver.By by) {
        this(stat, throwable, internalContext, by, null);
    }

    public TransactionContext(Object stat, Throwable throwable, InternalContext internalContext,
            TransactionResolver.By by, MonoEvent.On on) {
        this(by, on);
        this.stat = stat;
        this.throwable = throwable;
        this.internalContext = internalContext;
    }

    public int getOriginHash() {
        return originHash;
    }

    public String getOriginFullDescriptor() {
        return originFullDescriptor;
    }

    public int getHash() {
        return hash;
    }

    public String getFullDescriptor() {
        return fullDescriptor;
    }

    public String getDescriptor() {
        return fullDescriptor;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public HttpServletRequest getRequest() {
        return serviceContext != null ? serviceContext.getRequest() : request;
    }

    public HttpServletResponse getResponse() {
        return serviceContext != null ? serviceContext.getResponse() : response;
    }

    public ActiveObject getActiveObject() {
        return serviceContext != null ? serviceContext.getActiveObject() : activeObject;
    }

    public Object getStat() {
        return stat;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public InternalContext getInternalContext() {
        return internalContext;
    }
}
