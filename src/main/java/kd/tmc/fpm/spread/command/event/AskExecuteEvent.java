/*
 * Raised when the client spreadsheet asks the server before running one of its own commands,
 * such as deleting rows: which method it is about to run and the arguments it would run it with.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;
import java.util.List;

public class AskExecuteEvent implements Serializable {

    private String method;
    private List<Object> args;

    public AskExecuteEvent(String method, List<Object> args) {
        this.method = method;
        this.args = args;
    }

    public String getMethod() {
        return method;
    }

    public List<Object> getArgs() {
        return args;
    }
}
