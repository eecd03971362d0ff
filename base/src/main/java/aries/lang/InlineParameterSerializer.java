package aries.lang;

import aries.lang.profile.InlineParameter;

public class InlineParameterSerializer {
    public static final ObjectSerializer<InlineParameter> INSTANCE = new ObjectSerializer<InlineParameter>() {
        public int getLength(InlineParameter v) {
            return GeneralSerializer.getLongStringBytesLength(v.value) + 4;
        }

        public void write(byte[] out, INT offsetKeeper, InlineParameter v) {
            GeneralSerializer.writeLongString(out, offsetKeeper, v.value);
            GeneralSerializer.write4ByteInt(out, offsetKeeper, v.charIndexOrN1);
        }
    };

    private InlineParameterSerializer() {}
}
