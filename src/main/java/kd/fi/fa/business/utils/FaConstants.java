package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

public class FaConstants {

    /** The route of the fixed assets tables for raw SQL. */
    public static final DBRoute faDBRoute = DBRoute.of("fa");
}
