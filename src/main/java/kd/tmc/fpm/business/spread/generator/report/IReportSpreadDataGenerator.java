/*
 * Turns a calc model into the spreadsheet book that shows it.
 */
package kd.tmc.fpm.business.spread.generator.report;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.spread.widget.core.Book;

public interface IReportSpreadDataGenerator {

    Book generate(ReportCalcModel reportCalcModel);
}
