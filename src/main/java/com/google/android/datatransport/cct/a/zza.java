/*
 * Holds a protobuf lite message with one int32 field (3), sixteen singular string fields (4 to 17,
 * 26 and 27) and one repeated string field (31), and encodes and decodes it by hand. writeTo and
 * getSerializedSize walk the same fields and skip zero and empty values, so defaults never reach
 * the wire. MERGE_FROM_STREAM reads the fields back by tag. dynamicMethod is the one entry point
 * GeneratedMessageLite calls to create instances, builders and parsers and to merge. A Builder
 * edits its instance through copyOnWrite and the static null-checking setters. The immutable
 * DEFAULT_INSTANCE is the starting point of each builder and of the parser.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class zza extends
        GeneratedMessageLite<zza, zza.Builder> implements
        zzd {
    private int presenceBits;
    /**
     * Field 3. Zero counts as unset, so a zero value is neither written nor counted in the size.
     */
    private int field3;
    /**
     * Each string field starts as an empty string rather than null, and the setters reject null.
     * The isEmpty checks in writeTo, getSerializedSize and VISIT therefore never meet null.
     */
    private String field4 = "";
    private String field5 = "";
    private String field8 = "";
    private String field9 = "";
    private String field6 = "";
    private String field7 = "";
    private String field10 = "";
    private String field11 = "";
    private String field12 = "";
    private String field13 = "";
    private String field14 = "";
    private String field15 = "";
    private String field16 = "";
    private String field17 = "";
    private String field26 = "";
    private String field27 = "";
    /**
     * Repeated field 31 starts as the shared immutable empty list. Parsing swaps in a mutable copy
     * before its first add, and MAKE_IMMUTABLE freezes it again.
     */
    private Internal.ProtobufList<String> field31 = GeneratedMessageLite.emptyProtobufList();

    private zza() {
    }

    /**
     * Fields go out in ascending field number. Keep this list in step with getSerializedSize and
     * the tag cases in MERGE_FROM_STREAM.
     */
    @Override
    public final void writeTo(CodedOutputStream output)
            throws IOException {
        // Field 3 goes out as a varint under tag 24. writeInt32 sign-extends a negative value, so
        // the value takes ten bytes.
        if (field3 != 0) {
            output.writeInt32(3, field3);
        }
        if (!field4.isEmpty()) {
            output.writeString(4, field4);
        }
        if (!field5.isEmpty()) {
            output.writeString(5, field5);
        }
        if (!field6.isEmpty()) {
            output.writeString(6, field6);
        }
        if (!field7.isEmpty()) {
            output.writeString(7, field7);
        }
        if (!field8.isEmpty()) {
            output.writeString(8, field8);
        }
        if (!field9.isEmpty()) {
            output.writeString(9, field9);
        }
        if (!field10.isEmpty()) {
            output.writeString(10, field10);
        }
        if (!field11.isEmpty()) {
            output.writeString(11, field11);
        }
        if (!field12.isEmpty()) {
            output.writeString(12, field12);
        }
        if (!field13.isEmpty()) {
            output.writeString(13, field13);
        }
        if (!field14.isEmpty()) {
            output.writeString(14, field14);
        }
        if (!field15.isEmpty()) {
            output.writeString(15, field15);
        }
        if (!field16.isEmpty()) {
            output.writeString(16, field16);
        }
        if (!field17.isEmpty()) {
            output.writeString(17, field17);
        }
        if (!field26.isEmpty()) {
            output.writeString(26, field26);
        }
        if (!field27.isEmpty()) {
            output.writeString(27, field27);
        }
        // Each element gets its own tag-250 record, in list order. An empty string element is
        // still written, unlike an empty singular field.
        for (int i = 0; i < field31.size(); i++) {
            output.writeString(31, field31.get(i));
        }
    }

    @Override
    public final int getSerializedSize() {
        // memoizedSerializedSize holds -1 until the first call. Later calls return the cached
        // total without walking the fields.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (field3 != 0) {
            // computeInt32Size counts the one-byte tag plus the varint. For example, 150 costs 1 +
            // 2 = 3 bytes.
            size += CodedOutputStream
                    .computeInt32Size(3, field3);
        }
        if (!field4.isEmpty()) {
            // computeStringSize adds the tag, the length prefix and the UTF-8 bytes. For example,
            // "abc" under field 4 costs 1 + 1 + 3 = 5 bytes. Fields 16 and up need a two-byte tag.
            size += CodedOutputStream.computeStringSize(4, field4);
        }
        if (!field5.isEmpty()) {
            size += CodedOutputStream.computeStringSize(5, field5);
        }
        if (!field6.isEmpty()) {
            size += CodedOutputStream.computeStringSize(6, field6);
        }
        if (!field7.isEmpty()) {
            size += CodedOutputStream.computeStringSize(7, field7);
        }
        if (!field8.isEmpty()) {
            size += CodedOutputStream.computeStringSize(8, field8);
        }
        if (!field9.isEmpty()) {
            size += CodedOutputStream.computeStringSize(9, field9);
        }
        if (!field10.isEmpty()) {
            size += CodedOutputStream.computeStringSize(10, field10);
        }
        if (!field11.isEmpty()) {
            size += CodedOutputStream.computeStringSize(11, field11);
        }
        if (!field12.isEmpty()) {
            size += CodedOutputStream.computeStringSize(12, field12);
        }
        if (!field13.isEmpty()) {
            size += CodedOutputStream.computeStringSize(13, field13);
        }
        if (!field14.isEmpty()) {
            size += CodedOutputStream.computeStringSize(14, field14);
        }
        if (!field15.isEmpty()) {
            size += CodedOutputStream.computeStringSize(15, field15);
        }
        if (!field16.isEmpty()) {
            size += CodedOutputStream.computeStringSize(16, field16);
        }
        if (!field17.isEmpty()) {
            size += CodedOutputStream.computeStringSize(17, field17);
        }
        if (!field26.isEmpty()) {
            size += CodedOutputStream.computeStringSize(26, field26);
        }
        if (!field27.isEmpty()) {
            size += CodedOutputStream.computeStringSize(27, field27);
        }
        {
            // Element bodies (length prefix plus UTF-8 bytes) are summed without tags, and the
            // tags are added afterwards. For example, "a" and "bc" give 2 + 3 = 5 bytes, plus 4
            // for the two tags, 9 in all.
            int dataSize = 0;
            for (int i = 0; i < field31.size(); i++) {
                dataSize += CodedOutputStream
                        .computeStringSizeNoTag(field31.get(i));
            }
            size += dataSize;
            // field 31 takes a two-byte tag per element
            size += 2 * field31.size();
        }
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Starts a builder from the default instance. Every field begins at zero, empty or an empty
     * list.
     */
    public static Builder zza() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            MethodToInvoke method,
            Object arg0, Object arg1) {
        // GeneratedMessageLite routes lifecycle requests here. A request with no case below ends
        // in UnsupportedOperationException.
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new zza();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // The repeated list is the only field with its own mutability flag, so freezing it
                // is the whole of this step.
                field31.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case VISIT: {
                Visitor visitor = (Visitor) arg0;
                zza other = (zza) arg1;
                // Each visit call gets whether this and other hold a non-default value, plus both
                // values. The visitor's result replaces this field, so the visitor decides which
                // side wins.
                field3 = visitor.visitInt(this.field3 != 0, this.field3,
                        other.field3 != 0, other.field3);
                field4 = visitor.visitString(!this.field4.isEmpty(), this.field4,
                        !other.field4.isEmpty(), other.field4);
                field5 = visitor.visitString(!this.field5.isEmpty(), this.field5,
                        !other.field5.isEmpty(), other.field5);
                field8 = visitor.visitString(!this.field8.isEmpty(), this.field8,
                        !other.field8.isEmpty(), other.field8);
                field9 = visitor.visitString(!this.field9.isEmpty(), this.field9,
                        !other.field9.isEmpty(), other.field9);
                field6 = visitor.visitString(!this.field6.isEmpty(), this.field6,
                        !other.field6.isEmpty(), other.field6);
                field7 = visitor.visitString(!this.field7.isEmpty(), this.field7,
                        !other.field7.isEmpty(), other.field7);
                field10 = visitor.visitString(!this.field10.isEmpty(), this.field10,
                        !other.field10.isEmpty(), other.field10);
                field11 = visitor.visitString(!this.field11.isEmpty(), this.field11,
                        !other.field11.isEmpty(), other.field11);
                field12 = visitor.visitString(!this.field12.isEmpty(), this.field12,
                        !other.field12.isEmpty(), other.field12);
                field13 = visitor.visitString(!this.field13.isEmpty(), this.field13,
                        !other.field13.isEmpty(), other.field13);
                field14 = visitor.visitString(!this.field14.isEmpty(), this.field14,
                        !other.field14.isEmpty(), other.field14);
                field15 = visitor.visitString(!this.field15.isEmpty(), this.field15,
                        !other.field15.isEmpty(), other.field15);
                field16 = visitor.visitString(!this.field16.isEmpty(), this.field16,
                        !other.field16.isEmpty(), other.field16);
                field17 = visitor.visitString(!this.field17.isEmpty(), this.field17,
                        !other.field17.isEmpty(), other.field17);
                field26 = visitor.visitString(!this.field26.isEmpty(), this.field26,
                        !other.field26.isEmpty(), other.field26);
                field27 = visitor.visitString(!this.field27.isEmpty(), this.field27,
                        !other.field27.isEmpty(), other.field27);
                field31 = visitor.visitList(field31, other.field31);
                // presenceBits changes only for a merge, where it gains every bit that is set in
                // other.
                if (visitor == MergeFromVisitor
                        .INSTANCE) {
                    this.presenceBits |= other.presenceBits;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                // Reads tag by tag until end of input (tag 0) or until skipField refuses a tag. A
                // singular field that appears more than once keeps its last value, while field 31
                // appends each occurrence.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Unknown tags are skipped and their data is dropped, so it is not
                                // kept for later serialization.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                            // A tag is the field number times 8 plus the wire type. 24 is field 3
                            // as a varint (3*8+0), and 34 is field 4 length-delimited (4*8+2).
                            case 24: {
                                this.field3 = input.readInt32();
                                break;
                            }
                            case 34: {
                                // readStringRequireUtf8 throws InvalidProtocolBufferException on
                                // invalid UTF-8. The catch below turns that into a
                                // RuntimeException.
                                this.field4 = input.readStringRequireUtf8();
                                break;
                            }
                            case 42: {
                                this.field5 = input.readStringRequireUtf8();
                                break;
                            }
                            case 50: {
                                this.field6 = input.readStringRequireUtf8();
                                break;
                            }
                            case 58: {
                                this.field7 = input.readStringRequireUtf8();
                                break;
                            }
                            case 66: {
                                this.field8 = input.readStringRequireUtf8();
                                break;
                            }
                            case 74: {
                                this.field9 = input.readStringRequireUtf8();
                                break;
                            }
                            case 82: {
                                this.field10 = input.readStringRequireUtf8();
                                break;
                            }
                            case 90: {
                                this.field11 = input.readStringRequireUtf8();
                                break;
                            }
                            case 98: {
                                this.field12 = input.readStringRequireUtf8();
                                break;
                            }
                            case 106: {
                                this.field13 = input.readStringRequireUtf8();
                                break;
                            }
                            case 114: {
                                this.field14 = input.readStringRequireUtf8();
                                break;
                            }
                            case 122: {
                                this.field15 = input.readStringRequireUtf8();
                                break;
                            }
                            case 130: {
                                this.field16 = input.readStringRequireUtf8();
                                break;
                            }
                            case 138: {
                                this.field17 = input.readStringRequireUtf8();
                                break;
                            }
                            // 210 is 26*8+2. Fields 18 to 25 and 28 to 30 have no case, so they go
                            // to the default skip.
                            case 210: {
                                this.field26 = input.readStringRequireUtf8();
                                break;
                            }
                            case 218: {
                                this.field27 = input.readStringRequireUtf8();
                                break;
                            }
                            case 250: {
                                String s = input.readStringRequireUtf8();
                                // The first element read meets the immutable empty list, or a
                                // frozen one, and swaps it for a mutable copy once. Later elements
                                // are added to that copy.
                                if (!field31.isModifiable()) {
                                    field31 =
                                            GeneratedMessageLite.mutableCopy(field31);
                                }
                                field31.add(s);
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Attaches the partly filled message to the exception before wrapping it.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures become an InvalidProtocolBufferException with the
                        // same message, so both failure paths reach the caller in the same form.
                        throw new RuntimeException(new InvalidProtocolBufferException(
                                e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // Besides its own request, this case is reached when MERGE_FROM_STREAM falls through
            // after its loop ends. A finished parse therefore returns the default instance, not
            // this.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking, which relies on PARSER being volatile.
                if (PARSER == null) {
                    // Locking on the class object means at most one parser is ever assigned.
                    synchronized (zza.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Reached by any request that none of the cases above handles.
        throw new UnsupportedOperationException();
    }


    /**
     * Builder for {@link zza}.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    zza, Builder>
            implements
            zzd {
        /**
         * Every builder starts from DEFAULT_INSTANCE.
         */
        private Builder() {
            super(zza.DEFAULT_INSTANCE);
        }

        /**
         * Sets field 3. Passing 0 clears it, since zero is never serialized.
         */
        public final Builder zza(int value) {
            // Each setter calls copyOnWrite before writing to instance, so a message already
            // returned by build is not changed by later calls.
            copyOnWrite();
            instance.field3 = value;
            return this;
        }

        /**
         * zza(String) sets field 4. The other letter names map to fields out of number order: zzb
         * sets 5, zzc 8, zzd 9, zze 6, zzf 13 and zzg 17.
         */
        public final Builder zza(
                String value) {
            copyOnWrite();
            // setField4 rejects null with NullPointerException, and copyOnWrite has already run by
            // then.
            zza.setField4(instance, value);
            return this;
        }

        public final Builder zzb(
                String value) {
            copyOnWrite();
            zza.setField5(instance, value);
            return this;
        }

        public final Builder zzc(
                String value) {
            copyOnWrite();
            zza.setField8(instance, value);
            return this;
        }

        public final Builder zzd(
                String value) {
            copyOnWrite();
            zza.setField9(instance, value);
            return this;
        }

        public final Builder zze(
                String value) {
            copyOnWrite();
            zza.setField6(instance, value);
            return this;
        }

        public final Builder zzf(
                String value) {
            copyOnWrite();
            zza.setField13(instance, value);
            return this;
        }

        public final Builder zzg(
                String value) {
            copyOnWrite();
            zza.setField17(instance, value);
            return this;
        }
    }

    // Field 4
    static void setField4(zza message,
            String value) {
        // Null is refused because every encoding and merging path calls isEmpty on these fields.
        if (value == null) {
            throw new NullPointerException();
        }
        message.field4 = value;
    }

    // Field 5
    static void setField5(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.field5 = value;
    }

    // Field 8
    static void setField8(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.field8 = value;
    }

    // Field 9
    static void setField9(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.field9 = value;
    }

    // Field 6
    static void setField6(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.field6 = value;
    }

    // Field 13
    static void setField13(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.field13 = value;
    }

    // Field 17
    static void setField17(zza message,
            String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.field17 = value;
    }

    /**
     * DEFAULT_INSTANCE is declared before the static block, so it is assigned when makeImmutable
     * runs.
     */
    private static final zza DEFAULT_INSTANCE =
            new zza();

    /**
     * Returns the shared default message, in which every field holds its default value.
     */
    public static zza zzb() {
        return DEFAULT_INSTANCE;
    }

    /**
     * getParserForType asks dynamicMethod for GET_PARSER, which creates the parser on first use.
     */
    public static Parser<zza> zzc() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    static {
        // Runs MAKE_IMMUTABLE on the default instance, freezing its empty list before any builder
        // or parser can reach it.
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Null until the first GET_PARSER request. It is volatile so that the double-checked lock in
     * dynamicMethod publishes a fully built parser.
     */
    private volatile static Parser<zza> PARSER;


}
