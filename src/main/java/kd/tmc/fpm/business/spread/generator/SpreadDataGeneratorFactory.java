/*
 * Hands out the generators that turn calc models into spreadsheet books.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;

public class SpreadDataGeneratorFactory {

    private SpreadDataGeneratorFactory() {
    }

    public static IReportSpreadDataGenerator createReportDataGenerator() {
        return new ReportSpreadDataGenerator();
    }
}
