package com.google.android.datatransport.cct.a;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * The read side of zza, implemented by the message and by its builder.
 */
public interface zzd extends MessageLiteOrBuilder {
}
