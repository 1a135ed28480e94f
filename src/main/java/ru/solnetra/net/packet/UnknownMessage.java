package ru.solnetra.net.packet;

import ru.solnetra.protocol.ProtocolMessage;

/**
 * Сообщение с неизвестным кодом; MessageParser пропускает его содержимое.
 */
public class UnknownMessage extends ProtocolMessage {

    @Override
    public byte[] toBytes() {
        return new byte[0];
    }

}
