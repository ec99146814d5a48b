package com.google.android.datatransport.cct.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Protobuf-lite message with int32 field 3, string fields 4–17, 26 and 27, and repeated string
 * field 31. Zero and empty string are defaults and are never written.
 */
public final class zza extends
        GeneratedMessageLite<zza, zza.zza_2> implements
        zzd {
    private int zza_4;
    private int zzb;
    private String zzc = "";
    private String zzd = "";
    private String zze = "";
    private String zzf = "";
    private String zzg = "";
    private String zzh = "";
    private String zzi = "";
    private String zzj = "";
    private String zzk = "";
    private String zzl = "";
    private String zzm = "";
    private String zzn = "";
    private String zzo = "";
    private String zzp = "";
    private String zzq = "";
    private String zzr = "";
    private Internal.ProtobufList<String> zzs = GeneratedMessageLite.emptyProtobufList();

    private zza() {
    }

    /**
     * Fields go out in ascending field number, so zzg and zzh (6, 7) come before zze and zzf (8,
     * 9). Keep this list in step with getSerializedSize and the tag cases in MERGE_FROM_STREAM.
     */
    @Override
    public final void writeTo(CodedOutputStream output)
            throws IOException {
        if (zzb != 0) {
            output.writeInt32(3, zzb);
        }
        if (!zzc.isEmpty()) {
            output.writeString(4, zzc);
        }
        if (!zzd.isEmpty()) {
            output.writeString(5, zzd);
        }
        if (!zzg.isEmpty()) {
            output.writeString(6, zzg);
        }
        if (!zzh.isEmpty()) {
            output.writeString(7, zzh);
        }
        if (!zze.isEmpty()) {
            output.writeString(8, zze);
        }
        if (!zzf.isEmpty()) {
            output.writeString(9, zzf);
        }
        if (!zzi.isEmpty()) {
            output.writeString(10, zzi);
        }
        if (!zzj.isEmpty()) {
            output.writeString(11, zzj);
        }
        if (!zzk.isEmpty()) {
            output.writeString(12, zzk);
        }
        if (!zzl.isEmpty()) {
            output.writeString(13, zzl);
        }
        if (!zzm.isEmpty()) {
            output.writeString(14, zzm);
        }
        if (!zzn.isEmpty()) {
            output.writeString(15, zzn);
        }
        if (!zzo.isEmpty()) {
            output.writeString(16, zzo);
        }
        if (!zzp.isEmpty()) {
            output.writeString(17, zzp);
        }
        if (!zzq.isEmpty()) {
            output.writeString(26, zzq);
        }
        if (!zzr.isEmpty()) {
            output.writeString(27, zzr);
        }
        // Each element carries its own tag. Empty strings inside the list are still written,
        // unlike the single string fields.
        for (int i = 0; i < zzs.size(); i++) {
            output.writeString(31, zzs.get(i));
        }
    }

    @Override
    public final int getSerializedSize() {
        // -1 means not yet computed. Caching is valid because a built message is not changed
        // afterwards.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (zzb != 0) {
            size += CodedOutputStream
                    .computeInt32Size(3, zzb);
        }
        if (!zzc.isEmpty()) {
            size += CodedOutputStream.computeStringSize(4, zzc);
        }
        if (!zzd.isEmpty()) {
            size += CodedOutputStream.computeStringSize(5, zzd);
        }
        if (!zzg.isEmpty()) {
            size += CodedOutputStream.computeStringSize(6, zzg);
        }
        if (!zzh.isEmpty()) {
            size += CodedOutputStream.computeStringSize(7, zzh);
        }
        if (!zze.isEmpty()) {
            size += CodedOutputStream.computeStringSize(8, zze);
        }
        if (!zzf.isEmpty()) {
            size += CodedOutputStream.computeStringSize(9, zzf);
        }
        if (!zzi.isEmpty()) {
            size += CodedOutputStream.computeStringSize(10, zzi);
        }
        if (!zzj.isEmpty()) {
            size += CodedOutputStream.computeStringSize(11, zzj);
        }
        if (!zzk.isEmpty()) {
            size += CodedOutputStream.computeStringSize(12, zzk);
        }
        if (!zzl.isEmpty()) {
            size += CodedOutputStream.computeStringSize(13, zzl);
        }
        if (!zzm.isEmpty()) {
            size += CodedOutputStream.computeStringSize(14, zzm);
        }
        if (!zzn.isEmpty()) {
            size += CodedOutputStream.computeStringSize(15, zzn);
        }
        if (!zzo.isEmpty()) {
            size += CodedOutputStream.computeStringSize(16, zzo);
        }
        if (!zzp.isEmpty()) {
            size += CodedOutputStream.computeStringSize(17, zzp);
        }
        if (!zzq.isEmpty()) {
            size += CodedOutputStream.computeStringSize(26, zzq);
        }
        if (!zzr.isEmpty()) {
            size += CodedOutputStream.computeStringSize(27, zzr);
        }
        {
            int dataSize = 0;
            for (int i = 0; i < zzs.size(); i++) {
                dataSize += CodedOutputStream
                        .computeStringSizeNoTag(zzs.get(i));
            }
            size += dataSize;
            // field 31 takes a two-byte tag per element
            size += 2 * zzs.size();
        }
        memoizedSerializedSize = size;
        return size;
    }

    public static zza_2 zza() {
        return zzt.toBuilder();
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new zza();
            }
            // The message has no required fields, so a non-null answer is always returned.
            case IS_INITIALIZED: {
                return zzt;
            }
            case MAKE_IMMUTABLE: {
                // Only the repeated list needs freezing; the scalar fields are immutable values.
                zzs.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new zza_2();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                zza other = (zza) arg1;
                // For each field the visitor picks a value; the boolean flags tell it whether each
                // side holds a non-default value.
                zzb = visitor.visitInt(this.zzb != 0, this.zzb,
                        other.zzb != 0, other.zzb);
                zzc = visitor.visitString(!this.zzc.isEmpty(), this.zzc,
                        !other.zzc.isEmpty(), other.zzc);
                zzd = visitor.visitString(!this.zzd.isEmpty(), this.zzd,
                        !other.zzd.isEmpty(), other.zzd);
                zze = visitor.visitString(!this.zze.isEmpty(), this.zze,
                        !other.zze.isEmpty(), other.zze);
                zzf = visitor.visitString(!this.zzf.isEmpty(), this.zzf,
                        !other.zzf.isEmpty(), other.zzf);
                zzg = visitor.visitString(!this.zzg.isEmpty(), this.zzg,
                        !other.zzg.isEmpty(), other.zzg);
                zzh = visitor.visitString(!this.zzh.isEmpty(), this.zzh,
                        !other.zzh.isEmpty(), other.zzh);
                zzi = visitor.visitString(!this.zzi.isEmpty(), this.zzi,
                        !other.zzi.isEmpty(), other.zzi);
                zzj = visitor.visitString(!this.zzj.isEmpty(), this.zzj,
                        !other.zzj.isEmpty(), other.zzj);
                zzk = visitor.visitString(!this.zzk.isEmpty(), this.zzk,
                        !other.zzk.isEmpty(), other.zzk);
                zzl = visitor.visitString(!this.zzl.isEmpty(), this.zzl,
                        !other.zzl.isEmpty(), other.zzl);
                zzm = visitor.visitString(!this.zzm.isEmpty(), this.zzm,
                        !other.zzm.isEmpty(), other.zzm);
                zzn = visitor.visitString(!this.zzn.isEmpty(), this.zzn,
                        !other.zzn.isEmpty(), other.zzn);
                zzo = visitor.visitString(!this.zzo.isEmpty(), this.zzo,
                        !other.zzo.isEmpty(), other.zzo);
                zzp = visitor.visitString(!this.zzp.isEmpty(), this.zzp,
                        !other.zzp.isEmpty(), other.zzp);
                zzq = visitor.visitString(!this.zzq.isEmpty(), this.zzq,
                        !other.zzq.isEmpty(), other.zzq);
                zzr = visitor.visitString(!this.zzr.isEmpty(), this.zzr,
                        !other.zzr.isEmpty(), other.zzr);
                zzs = visitor.visitList(zzs, other.zzs);
                // Presence bits are combined only when merging, not for other visitors.
                if (visitor == MergeFromVisitor
                        .INSTANCE) {
                    this.zza_4 |= other.zza_4;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        // Each tag is field << 3 | wire type, e.g. 24 = 3 << 3 | 0 (varint) and 34
                        // = 4 << 3 | 2 (length-delimited).
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Unknown fields are skipped and not kept. skipField returns false
                                // on an end-group tag, which ends the parse.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 24: {
                                this.zzb = input.readInt32();
                                break;
                            }
                            case 34: {
                                // readStringRequireUtf8 rejects invalid UTF-8 with
                                // InvalidProtocolBufferException.
                                String s = input.readStringRequireUtf8();
                                this.zzc = s;
                                break;
                            }
                            case 42: {
                                String s = input.readStringRequireUtf8();
                                this.zzd = s;
                                break;
                            }
                            // Tag 50 is field 6, stored in zzg; member names do not follow field
                            // order.
                            case 50: {
                                String s = input.readStringRequireUtf8();
                                this.zzg = s;
                                break;
                            }
                            case 58: {
                                String s = input.readStringRequireUtf8();
                                this.zzh = s;
                                break;
                            }
                            case 66: {
                                String s = input.readStringRequireUtf8();
                                this.zze = s;
                                break;
                            }
                            case 74: {
                                String s = input.readStringRequireUtf8();
                                this.zzf = s;
                                break;
                            }
                            case 82: {
                                String s = input.readStringRequireUtf8();
                                this.zzi = s;
                                break;
                            }
                            case 90: {
                                String s = input.readStringRequireUtf8();
                                this.zzj = s;
                                break;
                            }
                            case 98: {
                                String s = input.readStringRequireUtf8();
                                this.zzk = s;
                                break;
                            }
                            case 106: {
                                String s = input.readStringRequireUtf8();
                                this.zzl = s;
                                break;
                            }
                            case 114: {
                                String s = input.readStringRequireUtf8();
                                this.zzm = s;
                                break;
                            }
                            case 122: {
                                String s = input.readStringRequireUtf8();
                                this.zzn = s;
                                break;
                            }
                            case 130: {
                                String s = input.readStringRequireUtf8();
                                this.zzo = s;
                                break;
                            }
                            case 138: {
                                String s = input.readStringRequireUtf8();
                                this.zzp = s;
                                break;
                            }
                            // 210 = 26 << 3 | 2 and 218 = 27 << 3 | 2. Tags of fields 16 and up
                            // need two bytes.
                            case 210: {
                                String s = input.readStringRequireUtf8();
                                this.zzq = s;
                                break;
                            }
                            case 218: {
                                String s = input.readStringRequireUtf8();
                                this.zzr = s;
                                break;
                            }
                            case 250: {
                                String s = input.readStringRequireUtf8();
                                // The list may be the shared immutable empty list, so it is copied
                                // before the first add. Repeated occurrences append, while a
                                // repeated scalar tag keeps the last value.
                                if (!zzs.isModifiable()) {
                                    zzs =
                                            GeneratedMessageLite.mutableCopy(zzs);
                                }
                                zzs.add(s);
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly read message is attached before wrapping, so the caller can
                        // unwrap it.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // MERGE_FROM_STREAM has no return of its own; after its loop it falls through here and
            // returns the default instance.
            case GET_DEFAULT_INSTANCE: {
                return zzt;
            }
            case GET_PARSER: {
                // Double-checked locking, which relies on zzu being volatile.
                if (zzu == null) {
                    synchronized (zza.class) {
                        if (zzu == null) {
                            zzu = new DefaultInstanceBasedParser<>(zzt);
                        }
                    }
                }
                return zzu;
            }
        }
        throw new UnsupportedOperationException();
    }


    /**
     * Builder for {@link zza}.
     */
    public static final class zza_2 extends
            GeneratedMessageLite.Builder<
                    zza, zza_2>
            implements
            zzd {
        private zza_2() {
            // Every builder starts from the shared default instance.
            super(zza.zzt);
        }

        public final zza_2 zza(int value) {
            // copyOnWrite must come before every write, so the instance shared with the default or
            // with a built message is never changed.
            copyOnWrite();
            instance.zzb = value;
            return this;
        }

        /**
         * The builder's setter names do not match the fields: zza sets field 4, zzb field 5, zzc
         * field 8, zzd field 9, zze field 6, zzf field 13 and zzg field 17.
         */
        public final zza_2 zza(
                String value) {
            copyOnWrite();
            zza.access$5000(instance, value);
            return this;
        }

        public final zza_2 zzb(
                String value) {
            copyOnWrite();
            zza.access$5100(instance, value);
            return this;
        }

        public final zza_2 zzc(
                String value) {
            copyOnWrite();
            zza.access$5200(instance, value);
            return this;
        }

        public final zza_2 zzd(
                String value) {
            copyOnWrite();
            zza.access$5300(instance, value);
            return this;
        }

        public final zza_2 zze(
                String value) {
            copyOnWrite();
            zza.access$5400(instance, value);
            return this;
        }

        public final zza_2 zzf(
                String value) {
            copyOnWrite();
            zza.access$5500(instance, value);
            return this;
        }

        public final zza_2 zzg(
                String value) {
            copyOnWrite();
            zza.access$5600(instance, value);
            return this;
        }
    }

    // Field 4
    static void access$5000(zza message,
            String value) {
        // Null is rejected. Setting "" clears the field, since empty strings are not serialized.
        if (value == null) {
            throw new NullPointerException();
        }
        message.zzc = value;
    }

    // Field 5
    static void access$5100(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.zzd = value;
    }

    // Field 8
    static void access$5200(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.zze = value;
    }

    // Field 9
    static void access$5300(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.zzf = value;
    }

    // Field 6
    static void access$5400(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.zzg = value;
    }

    // Field 13
    static void access$5500(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.zzl = value;
    }

    // Field 17
    static void access$5600(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.zzp = value;
    }

    /**
     * zzt is declared before the static block, so it is assigned when makeImmutable runs.
     */
    private static final zza zzt =
            new zza();

    public static zza zzb() {
        return zzt;
    }

    public static Parser<zza> zzc() {
        return zzt.getParserForType();
    }

    static {
        // The default instance is frozen once, at class load.
        zzt.makeImmutable();
    }

    private volatile static Parser<zza> zzu;


}
