package report;

public class Note {
}
