/*
 * Checked exception that carries a numeric status code, a fatal flag, and the message key with its
 * arguments. Its message text is resolved once, at construction, by formatMessage for the "ru"
 * locale. The two shorter constructors chain to the full one, defaulting the code to
 * Status.IFH_REMOTE_SOME_ERROR and the flag to false.
 */
package ru.solnetra.cache;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.solnetra.api.consts.Status;

public class DixiException extends Exception {
    private static Logger logger = LoggerFactory.getLogger(DixiException.class);

    private int code;
    private boolean fatal;
    private String messageKey;
    private Object[] arguments;

    public DixiException(String messageKey, Object... args) {
        this(Status.IFH_REMOTE_SOME_ERROR, messageKey, args);
    }

    public DixiException(int code, String messageKey, Object... args) {
        this(code, false, messageKey, args);
    }

    public DixiException(int code, boolean fatal, String messageKey, Object... args) {
        super(formatMessage(messageKey, "ru", args));
        this.code = code;
        this.fatal = fatal;
        this.messageKey = messageKey;
        this.arguments = args;
    }

    public static String formatMessage(String messageKey, String language, Object... arguments) {
        ResourceBundle bundle = ResourceBundle.getBundle("resources.DixiMessages",
                new Locale(language));
        try {
            return new MessageFormat(bundle.getString(messageKey)).format(arguments);
        } catch (MissingResourceException ex) {
            logger.error("resource is not found: " + messageKey);
            StringBuilder buffer = new StringBuilder();
            buffer.append(messageKey);
            for (Object arg : arguments) {
                buffer.append(", ");
                buffer.append(arg);
            }
            return buffer.toString();
        }
    }

    @Override
    public String toString() {
        String text=super.getMessage();
        // The default code is left out, so only other codes are shown, as in "5:text".
        return (code == Status.IFH_REMOTE_SOME_ERROR ? text :
                (code + ":" + text));
    }

}
