/* Stand-in for the host platform's logger: writes each line to stderr with its level and logger name;
 * "{}" marks take the arguments in turn and a trailing Throwable is printed with its stack trace. */
package kd.bos.logging;

public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        int used = 0;
        String text = String.valueOf(msg);
        int at;
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        System.err.println(sb);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
