package io.renbeza.client.meta.ipc

import android.os.Message

/**
 * A Message for the log: its what, arguments, whether it has a reply address, and its data's keys.
 */
fun describeMessage(msg: Message): String =
        "Message(what=${msg.what}, arg1=${msg.arg1}, arg2=${msg.arg2}" +
                (if (msg.replyTo != null) ", replyTo" else "") +
                (msg.peekData()?.keySet()?.sorted()?.let { ", data=$it" } ?: "") + ")"

/** The kind of a Message, by its what. */
fun messageIdOf(msg: Message): io.renbeza.client.meta.messaging.MessageId = io.renbeza.client.meta.messaging.MessageId.of(msg.what)
