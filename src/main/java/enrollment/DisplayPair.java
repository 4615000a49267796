package enrollment;

/**
 * A pair of display strings. A missing value, an empty one, or the literal text "null" is shown as
 * "-".
 */
public class DisplayPair {
	private String first;
	private String second;
	
	public DisplayPair(String first, String second)  {
		this.first = first;
		this.second = second;
	}


	public String getFirstOrDash() {
		if (first == null)  {
        	return "-";	
		}
        else if (first.equals("null") || first.isEmpty()) {
        	return "-";
        }
		
		return first;
	}

	
	public String getSecondOrDash() {
		if (second == null)  {
	    	return "-";	
		}
	    else if (second.equals("null") || second.isEmpty()) 
	    	return "-";

		return second;
	}
	
}
