/*
 * Stand-in part: one command of a QPOS reader stand-in. A {@link QposReader} hands each command
 * it is given a handler for to it and sends back the reply (null: no answer).
 */
package stubs.qpos;

public interface CommandHandler {
    Reply handle(QposFrame command, QposReader reader);
}
