/* Stand-in for the host platform's DBRoute: names a database route; every route reaches the one embedded H2 database. */
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
