/*
 * Checks the zza protobuf message against bytes written field by field through CodedOutputStream:
 * a built message must serialize in ascending field number order and survive a parse round trip,
 * and parsing must keep every repeated value while dropping unknown fields.
 */
package com.google.android.datatransport.cct.a;

import static org.junit.Assert.assertArrayEquals;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ZzaTest {

    private interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] bytes(Fields fields) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(buffer);
        fields.write(out);
        // CodedOutputStream buffers its writes, so without this flush the returned array could be
        // short.
        out.flush();
        return buffer.toByteArray();
    }

    @Test
    public void builtMessageIsWrittenInFieldOrderAndParsesBackToTheSameBytes() throws IOException {
        zza message = zza.zza().zza(7).zza("four").zzb("five").zzc("eight").zzd("nine")
                .zze("six").zzf("thirteen").zzg("seventeen").build();
        // The setters above are called out of field order, but the bytes are expected sorted by
        // number: 3, 4, 5, 6, 8, 9, 13, 17.
        byte[] expected = bytes(out -> {
            out.writeInt32(3, 7);
            out.writeString(4, "four");
            out.writeString(5, "five");
            out.writeString(6, "six");
            out.writeString(8, "eight");
            out.writeString(9, "nine");
            out.writeString(13, "thirteen");
            out.writeString(17, "seventeen");
        });
        assertArrayEquals(expected, message.toByteArray());
        assertArrayEquals(expected, zza.zzc().parseFrom(message.toByteArray()).toByteArray());
    }

    @Test
    public void parsingKeepsEveryRepeatedValueAndDropsUnknownFields() throws IOException {
        byte[] known = bytes(out -> {
            out.writeString(26, "twenty-six");
            out.writeString(31, "first");
            out.writeString(31, "second");
        });
        byte[] withUnknown = bytes(out -> {
            out.writeString(26, "twenty-six");
            out.writeString(31, "first");
            // Field 99 is unknown to zza, so the reparsed message must match the bytes written
            // without it.
            out.writeInt32(99, 5);
            out.writeString(31, "second");
        });
        assertArrayEquals(known, zza.zzc().parseFrom(withUnknown).toByteArray());
    }
}
