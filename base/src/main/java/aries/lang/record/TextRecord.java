package aries.lang.record;

import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One entry of the text dictionary: the hash that the other data carry and its text (TextTypeDef: method, sql,
 * error, service, ...): [byte textType][int32 hash][int32 length][text].
 */
public class TextRecord extends AbstractRecord {
    private byte textType;
    private int hash;
    private String text;

    public TextRecord() {
        this.recordType = 101;
    }

    public static TextRecord create(byte textType, int hash, String text) {
        TextRecord record = new TextRecord();
        record.textType = textType;
        record.hash = hash;
        record.text = text;
        return record;
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        TcpUtil.setbyte(out, textType);
        TcpUtil.setint(out, hash);
        TcpUtil.setlongstring(out, text);
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        textType = TcpUtil.getbyte(in);
        hash = TcpUtil.getint(in);
        text = TcpUtil.getlongstring(in);
        return this;
    }

    @Override
    public String toString() {
        return "TextRecord type=" + textType + " hash=" + hash + " text=" + text;
    }
}
