// Stand-in for the Minecraft server's log formatting: `[LEVEL] message` lines on the server output.
package standin;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class StandInLogHandler extends Handler {

    private final StandInOutput output;
    private final Formatter formatter = new Formatter() {
        @Override
        public String format(LogRecord record) {
            return formatMessage(record);
        }
    };

    public StandInLogHandler(StandInOutput output) {
        this.output = output;
    }

    @Override
    public void publish(LogRecord record) {
        String message = formatter.formatMessage(record);
        Throwable thrown = record.getThrown();
        if (thrown != null)
            message = message + " (" + thrown + ")";
        for (String line : String.valueOf(message).split("\n"))
            output.print("[" + record.getLevel().getName() + "] " + line);
        if (thrown != null)
            thrown.printStackTrace();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
