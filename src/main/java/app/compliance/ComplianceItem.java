/*
 * Holds one compliance entry's title and description for ComplianceAdapter, plus a position value
 * that the adapter does not read because it indexes rows by list position.
 */
package app.compliance;

public class ComplianceItem {
  
  private final String title;
  private final String description;
  private final int position;

  public ComplianceItem(String title, String description, int position) {
    this.title = title;
    this.description = description;
    this.position = position;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }
  
  public int getPosition() {
    return position;
  }
}
