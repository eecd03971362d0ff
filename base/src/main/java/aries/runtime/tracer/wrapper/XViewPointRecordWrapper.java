/*
 * Gives adapter code a view of a finished transaction's marshalled record, the
 * TransactionMarshalData, through named getters. Every method forwards to the wrapped record, so
 * values are read at call time, not cached. Only the error type can be changed, via
 * setErrorTypeOrZero, which writes into the record itself.
 */
package aries.runtime.tracer.wrapper;

import aries.annotaion.UnveilClass;
import aries.runtime.tracer.service.TransactionMarshalData;

@UnveilClass
public class XViewPointRecordWrapper {

    /**
     * The wrapper does not copy the record; all reads and the one write go to this object.
     */
    private TransactionMarshalData xviewPointRecord;

    public XViewPointRecordWrapper(TransactionMarshalData xviewPointRecord) {
        this.xviewPointRecord = xviewPointRecord;
    }

    public long getEndTime() {
        return xviewPointRecord.getEndTime();
    }

    public int getSysOid() {
        return xviewPointRecord.getSysOid();
    }

    public long getElapsedTime() {
        return xviewPointRecord.getElapsedTime();
    }

    public int getCpuTime() {
        return xviewPointRecord.getCpuTime();
    }

    public int getSqlCount() {
        return xviewPointRecord.getSqlCount();
    }

    public int getSqlTime() {
        return xviewPointRecord.getSqlTime();
    }

    public int getFetchCount() {
        return xviewPointRecord.getFetchCount();
    }

    public int getFetchTime() {
        return xviewPointRecord.getFetchTime();
    }

    public int getExternalCallCount() {
        return xviewPointRecord.getExternalCallCount();
    }

    public int getExternalCallTime() {
        return xviewPointRecord.getExternalCallTime();
    }

    public int getServiceHash() {
        return xviewPointRecord.getServiceHash();
    }

    public long getTxid() {
        return xviewPointRecord.getTxid();
    }

    public short getErrorTypeOrZero() {
        return xviewPointRecord.getErrorTypeOrZero();
    }

    /**
     * Maps onto the record's setErrorType, so the "OrZero" name exists only on the wrapper side.
     */
    public void setErrorTypeOrZero(short errorTypeOrZero) {
        xviewPointRecord.setErrorType(errorTypeOrZero);
    }

    /**
     * Unlike ActiveObjectWrapper.getGuid, which returns a String, this returns the record's bytes
     * as held by the record.
     */
    public byte[] getGuid() {
        return xviewPointRecord.getGuid();
    }

    /**
     * Exposes the record's getWmonid under the same name ActiveObjectWrapper uses, so adapters see
     * one naming scheme for live and finished transactions.
     */
    public long getWmonId() {
        return xviewPointRecord.getWmonid();
    }

    public byte[] getIpAddr() {
        return xviewPointRecord.getIpaddr();
    }
    
    /**
     * The record stores only hashes for the browser and user, not the browser info and login
     * strings that ActiveObjectWrapper returns.
     */
    public int getBrowserHash() {
    	return xviewPointRecord.getBrowserHash();
    }

    public int getUserHash() {
    	return xviewPointRecord.getUserHash();
    }

}
