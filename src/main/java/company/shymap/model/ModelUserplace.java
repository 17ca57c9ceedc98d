/*
 * A user's saved place with name, address and coordinates, plus a short initials label derived
 * from the name.
 */
package company.shymap.model;

public class ModelUserplace extends ModelUser {
	public long user_id;
	public String name;
	public String address;
	public double userplaces_latitude;
	public double userplaces_longitude;
	public ModelUser user;
	
	private String shortName;
	
	/**
	 * Computed on the first call and cached, so later changes to name do not change the result.
	 */
	public String getShortName(){
		if( shortName == null ){
			shortName = shortenName(name);
		}
		return shortName;
	}
	
	// Initials of the first two words, the first one upper-cased
	public static String shortenName(String name){
		// For example "  anna  maria lee" gives "Am", "bob" gives "B", and null or blank gives "".
		String shortName = "";
		if( name != null && name.trim().length() != 0 ){
			String[] comps = name.trim().split("\\s+");
			for( int i = 0; i < Math.min(2, comps.length); i++ ){
				if( i == 0 ){
					shortName += Character.toUpperCase(comps[i].charAt(0));
				}
				else{
					shortName += comps[i].charAt(0);
				}
			}
		}
		return shortName;
	}
}
