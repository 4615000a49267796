package report;

public class ReportData {
}
