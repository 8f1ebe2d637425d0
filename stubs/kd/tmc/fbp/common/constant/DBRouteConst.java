/* Stand-in for the base library's database routes: the route of the treasury (tmc) database. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
