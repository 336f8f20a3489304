package teltelor.sql;

/**
 * The various predefined database name
 * constants. Names are not values for the constants 
 * rather they reflects the connection parameters 
 * read from the properties so the enum names should
 * be same as the connection properties.
 */
public enum DBPool
{
	/**
	 * Constant names must match the property key prefix exactly, including case, e.g. "teltelor.url".
	 */
	teltelor,
	travel,
	avakelogin,
	shopping,
	shoppingus,
	opromote,
	app
}
