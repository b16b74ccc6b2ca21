/*
 * Lists installed fonts once, when the class loads, and returns the installed name of Lucida Sans,
 * or null if neither spelling is present.
 */
package icecube.display;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

//
// This is to manage figuring out if the Lucida Sans
// fonts are installed.
//

public
class FontFinder {
  

   /**
    * Static, so the font list is fetched only once per run, on first use of the class.
    */
   private static
   GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
   private static
   Font [] fontList = ge.getAllFonts();

   public static
   String findLucidaSansRegular() {
      // The whole list is searched for the preferred name before the fallback name is tried, so
      // font order does not matter.
      for (int i=0; i<fontList.length; i++) {
	 if (fontList[i].getFontName().equals("Lucida Sans Regular")) {
	    return fontList[i].getFontName();
	 }
      }
     
      for (int i=0; i<fontList.length; i++) {
	 if (fontList[i].getFontName().equals("LucidaSans")) {
	    return fontList[i].getFontName();
	 }
      }
      
      return null;
   }
      
}
