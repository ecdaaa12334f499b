/*
 * Renders lower-cased text by clipping one fixed-size cell out of a glyph sheet, picking the sheet
 * by size code 1 (small), 2 (medium) or any other value (large). drawText first sums advance
 * widths from charWidth to place the string for left, centre or right alignment. It then maps each
 * character through glyphIndex to a sheet cell and draws the whole sheet shifted so that cell
 * shows through the clip. textWidth uses the same width tables, and the sheets load once in the
 * static initializer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from three grid sheets of ten glyphs per row. Each glyph is cut out with a clip on
 * RhythmCanvas.g, and the clip is reset to the full 176x208 screen at the end.
 */
public final class BitmapFont
{
    public static Image smallFont;//image containing all the chars in a grid
    public static Image mediumFont;//image containing all the chars in a grid
    public static Image largeFont;//image containing all the chars in a grid
    
    /**
     * Cell pitch of each sheet in pixels; a glyph's source offset is its column and row times
     * these, and the clip is one cell in size.
     */
    public static int smallCellWidth = 7;
    public static int smallCellHeight = 8;
    public static int mediumCellWidth = 12;
    public static int mediumCellHeight = 11;
    public static int largeCellWidth = 14;
    public static int largeCellHeight = 15;

    /**
     * Lower-cases the text, since the width lists hold only lower-case letters, then sums
     * charWidth; e.g. "ab" at size 1 is 6+6=12, and an empty string gives 0.
     */
    public static int textWidth(String theText,int theSize)
    {
        theText = theText.toLowerCase();//if you need caps fix the array!

        int totalX = 0;

        int len = theText.length();
        for(int i=0;i<len;i++)
        {
            totalX +=charWidth(theText.charAt(i),theSize);
            
        }

        return totalX;
        
    }
    
    public static void drawText(String theText,int x,int y,int theSize,int theJustify)
    {

        //normalise the string
        theText = theText.toLowerCase();//if you need caps fix the array!

        if(theJustify == 2)
        {
            x--;
        }
        
        int origX = x;
        int startX = 0;
        int centreX = 0;

        int column = 0;
        int len = theText.length();
        for(int i=0;i<len;i++)
        {
                x += charWidth(theText.charAt(i),theSize);
        }

        // 0 keeps x as the left edge, 1 centres on x, and any other value ends the text at x less
        // the one pixel taken above; e.g. width 12 at x=50 starts at 44 when centred and at 37
        // when right-aligned.
        if(theJustify == 0)
        {
            startX = origX;
        }else if (theJustify == 1)
        {
            centreX = (x - origX)/2;
            startX = origX - centreX;
        }else{
            startX = origX - (x - origX);
        }

        x = startX;           
        for(int i=0;i<len;i++)
        {
            // glyphIndex gives a linear cell number that is split into row and column of the
            // ten-wide sheet; e.g. '-' is cell 37, so row 3, column 7.
            column = glyphIndex(theText.charAt(i));

            int charW = charWidth(theText.charAt(i),theSize);

            // the font sheet holds ten glyphs per row
            int row = column / 10;

            column -= (10 * row);

                // Glyphs starting at or past the right or bottom edge of the 176x208 screen are
                // not drawn; x still advances by their width.
                if(x < 176 && y < 208)
                {
            if(theSize == 1)
            {
                // The sheet is drawn shifted left by column cells and up by row cells, so the
                // wanted cell lands under the clip at (x, y).
                RhythmCanvas.g.setClip(x,y,smallCellWidth,smallCellHeight);
                RhythmCanvas.g.drawImage(smallFont, x-(column*smallCellWidth),y - (smallCellHeight *row), Graphics.TOP | Graphics.LEFT);            
            }else if(theSize == 2)
            {
                RhythmCanvas.g.setClip(x,y,mediumCellWidth,mediumCellHeight);
                RhythmCanvas.g.drawImage(mediumFont, x-(column*mediumCellWidth),y - (mediumCellHeight *row), Graphics.TOP | Graphics.LEFT);            
            }else{
                RhythmCanvas.g.setClip(x,y,largeCellWidth,largeCellHeight);
                RhythmCanvas.g.drawImage(largeFont, x-(column*largeCellWidth),y - (largeCellHeight *row), Graphics.TOP | Graphics.LEFT);            
            }
                }
                x += charW;           

        }


        RhythmCanvas.g.setClip(0,0,176,208);
        
    }

    /**
     * Returns a character's pixel advance for the given size from hand-tuned lists; characters not
     * listed, including the space, get the size's default of 6, 8 or 10.
     */
    private static int charWidth(char theChar,int theSize)
    {

        if(theSize == 1)
        {
            if("!".indexOf(theChar) != -1)
            {
                return 2;
            }else if(":i.',".indexOf(theChar) != -1)
            {
                return 3;
            }else if("()".indexOf(theChar) != -1)
            {
                return 4;
            }else if("cdefghlqrt123-".indexOf(theChar) != -1)
            {
                return 5;
            }else if("mw&@#".indexOf(theChar) != -1)
            {
                return 8;
            }

            return 6;
            
        }else if(theSize == 2)
        {
            if(":i!.".indexOf(theChar) != -1)
            {
                return 4;
            }else if("1,'".indexOf(theChar) != -1)
            {
                return 5;
            }else if("l(-".indexOf(theChar) != -1)
            {
                return 6;
            }else if("befnsu3)/".indexOf(theChar) != -1)
            {
                return 7;
            }else if("dhprv2569".indexOf(theChar) != -1)
            {
                return 9;
            }else if("moq@".indexOf(theChar) != -1)
            {
                return 10;
            }else if("g0%".indexOf(theChar) != -1)
            {
                return 11;
            }else if("w".indexOf(theChar) != -1)
            {
                return 12;
            }

            return 8;
        }else{
            if(":!".indexOf(theChar) != -1)
            {
                return 5;
            }else if("i1,'.".indexOf(theChar) != -1)
            {
                return 6;
            }else if("-".indexOf(theChar) != -1)
            {
                return 7;
            }else if("*(".indexOf(theChar) != -1)
            {
                return 8;
            }else if("fjlnsxy45)/".indexOf(theChar) != -1)
            {
                return 9;
            }else if("ahpr269".indexOf(theChar) != -1)
            {
                return 11;
            }else if("dv?".indexOf(theChar) != -1)
            {
                return 12;
            }else if("gm".indexOf(theChar) != -1)
            {
                return 13;
            }else if("oqw0&@".indexOf(theChar) != -1)
            {
                return 14;
            }

            return 10;
            
        }
        

    }

    /**
     * Maps a character to its cell number: letters of either case to 0-25, digits 1-9 to 26-34,
     * and the symbols in the string below from 35, with '0' at 35 and space at 50.
     */
    private static int glyphIndex(char theChar)
    {

        if(theChar >= 'A' && theChar <= 'Z')
        {
            theChar -= 'A';
            return theChar;
        }else if(theChar >= 'a' && theChar <= 'z')
        {
            theChar -= 'a';
            return theChar;
        }else if (theChar >= '1' && theChar <= '9')
        {
            theChar -= '1';
            return 26+theChar;
        }

        // A character in none of the ranges or the list makes indexOf return -1, giving cell 34.
        return 35 + "0:-(),/'%@!.?*# ".indexOf(theChar);

    }
    
    static{
        
        // A failure to load a sheet is swallowed, leaving that sheet and any after it null.
        try
        {
            smallFont = Image.createImage("/smallchars.i");            
            mediumFont = Image.createImage("/mediumchars.i");            
            largeFont = Image.createImage("/largechars.i");            
            
            }catch(Exception e)
            {
                
            }
            
        }
    
}
