/*
 * Holds a count starting at zero, plus label and path strings.
 */
package app.engine;

public class ResourceInfo {
	
	int count=0;
	String label=null,path=null;

}
