/*
 * Holds a reusable text buffer and a width table for a character set, and uses them for two jobs:
 * measuring or drawing short captions, and wrapping text into encoded lines for a scrolling box.
 * setCharset builds the width and offset tables that measureText and wrapText read. For wrapping,
 * configure must be called first to set the box size and allocate the arrays. wrapText or addLines
 * then append encoded characters, while endLine records where each line starts and how wide it is,
 * and maxScroll follows the total height. Several draw methods replace fixed English keys with
 * Chinese labels before drawing in white.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextLayout
{

   /**
    * Working text for setText, appendText and appendZeroPadded. Each of them returns this buffer,
    * so calls can be chained.
    */
   private StringBuffer buffer = new StringBuffer(256);

   /**
    * chars and charCount are static, so every instance shares them as scratch space. Text longer
    * than 256 characters makes getChars throw, and a call on one instance overwrites what another
    * left there.
    */
   private static char[] chars = new char[256];
   private static int charCount;

   static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   private int padding;
   private ImageFrames source;
   public byte[] charWidths;
   /**
    * Running sum of widths: entry i is the sum of the widths of all characters before i, filled in
    * by setCharset.
    */
   private int[] charOffsets;
   int lineHeight;
   int defaultWidth;
   String charSet;
   public int maxScroll;
   private int maxWidth;
   private int visibleHeight;
   private int lineCount;
   private int lineWidth;
   private int byteCount;
   /**
    * One byte per stored character: its index in charSet, 254 for a line end, or -1 when unknown.
    * lineStarts[n] is the byte where line n begins and lineWidths[n] is its pixel width.
    */
   private byte[] encoded;
   private short[] lineStarts;
   private short[]  lineWidths;

   public final String toString()
   {
      return this.buffer.toString();
   }

   final StringBuffer setText(String text)
   {
      this.buffer.setLength(0);
      this.buffer.append(text);
      return this.buffer;
   }

   final StringBuffer appendZeroPadded(int value, int minDigits)
   {
      // Counts decimal digits only up to five, so any value of 10000 or more counts as 5. For
      // example, value 7 with minDigits 3 gives padding 2 and appends 007, while 1234 with
      // minDigits 2 gets no zeros.
      int digitCount = value < 10 ? 1 : (value < 100 ? 2 : (value < 1000 ? 3 : (value < 10000 ? 4 : 5)));
      int padding = minDigits - digitCount;

      while(padding-- > 0)
      {
         this.buffer.append('0');
      }

      this.buffer.append(value);
      return this.buffer;
   }

   final StringBuffer appendText(String text)
   {
      this.buffer.append(text);
      return this.buffer;
   }

   TextLayout(byte[] widths, String charSet, int padding)
   {
      this.setCharset(widths, charSet, padding);
   }

   final void setSource(ImageFrames frames)
   {
      this.source = frames;
      // lineHeight comes from the source's height, and wrapText uses it to compute maxScroll.
      this.lineHeight = this.source.getHeight();
   }

   final void setCharset(byte[] widths, String charSet, int padding)
   {
      this.charSet = charSet;
      this.padding = padding;
      this.charWidths = widths;
      this.charOffsets = new int[this.charWidths.length];
      int total = 0;

      for(int index = 0; index < this.charWidths.length; ++index)
      {
         this.charOffsets[index] = total;
         total += this.charWidths[index];
      }

      // width of '.' is the default, otherwise the average width
      int dotIndex = charSet.indexOf('.');
      // With widths {3,4,5} the loop gives offsets {0,3,7} and a total of 12. With no '.' in
      // charSet, the default is padding + 12/3. An empty widths array divides by zero here.
      this.defaultWidth = padding + (dotIndex < 0?total / this.charWidths.length:this.charWidths[dotIndex]);
   }

   private final int measureChars()
   {
      int width = 0;

      for(int index = 0; index < charCount; ++index)
      {
         int charIndex = this.charSet.indexOf(chars[index]);
         // A known character costs padding plus its width, and an unknown one costs the default,
         // which already includes padding. For example, padding 1 and widths 3 and 4 give 4+5=9.
         width += charIndex < 0?this.defaultWidth:this.padding + this.charWidths[charIndex];
      }

      return width;
   }

   final int measureText()
   {
      // The buffer is copied into the shared chars array first, because measureChars reads only
      // that array.
      charCount = this.buffer.length();
      this.buffer.getChars(0, charCount, chars, 0);
      return this.measureChars();
   }

   final void drawCaption(Graphics graphics, String text, int x, int y, int anchor)
   {
      graphics.setColor(255, 255, 255); //颜色
      graphics.setFont(font);  //字体
      // Text is centred on x with its top 6 pixels above y.
      graphics.drawString(text, x,y-6,  Graphics.TOP | Graphics.HCENTER); //打印
   }
   final void drawCountryName(Graphics graphics, String text, int x, int y, int anchor)
   {
     // Each test runs in turn, so a key that matches none is drawn unchanged. No replacement
     // matches a later key, so at most one swap happens.
     if (text.equals("AUSTRALIA"))
		 text = "澳大利亚";
	  if (text.equals("SANMARINO"))
		 text = "圣马利诺";

      if (text.equals("SPAIN"))
		 text = "西班牙";

		   if (text.equals("MONACO"))
		 text = "摩纳哥";

   	if (text.equals("EUROPE"))
		 text = "欧洲";

		    if (text.equals("CANADA"))
		 text = "加拿大";

			    if (text.equals("USA"))
		 text = "美国";

			    if (text.equals("FRANCE"))
		 text = "法国";

			    if (text.equals("ENGLAND"))
		 text = "英格兰";

			    if (text.equals("GERMANY"))
		 text = "德国";

			    if (text.equals("HUNGARY"))
		 text = "匈牙利";

			    if (text.equals("TURKEY"))
		 text = "土耳其";

			    if (text.equals("ITALY"))
		 text = "意大利";

			    if (text.equals("BELGIUM"))
		 text = "比利时";

			    if (text.equals("BAHRAIN"))
		 text = "巴林";

			    if (text.equals("BRASIL"))
		 text = "巴西";

			    if (text.equals("JAPAN"))
		 text = "日本";

			    if (text.equals("CHINA"))
		 text = "中国";

			   if (text.equals("MALAYSIA"))
		 text = "马来西亚";

			   if (text.equals("RANDOM"))
		 text = "随机";

			   if (text.equals("RAINY"))
		 text = "雨天";

			   if (text.equals("SUNNY"))
		 text = "晴天";
      graphics.setColor(255, 255, 255); //颜色
      graphics.setFont(font);  //字体
      // The label is centred 30 pixels left of x and 2 pixels above y.
      graphics.drawString(text, x-30,y-2,  Graphics.TOP | Graphics.HCENTER); //打印
   }
   final void drawTeamName(Graphics graphics, String text, int x, int y, int anchor)
   {
   	 // Three-letter codes are swapped for team labels. Unknown codes are drawn as given, centred
   	 // on x at y.
   	 if (text.equals("FER"))
		 text = "法拉利车队";
	  if (text.equals("BAR"))
		 text = "英美B.A.R车队";
	   if (text.equals("REN"))
		 text = "雷诺车队";
	  if (text.equals("BMW"))
		 text = "宝马车队";
	 if (text.equals("MCL"))
		 text = "麦克拉伦车队";
		 if (text.equals("SAU"))
		 text = "SAU车队";

		  if (text.equals("RED"))
		 text = "红牛车队";

		   if (text.equals("TOY"))
		 text = "TOY车队";

		   if (text.equals("JOR"))
		 text = "乔丹车队";

		   if (text.equals("MIN"))
		 text = "MIN车队";

    graphics.setColor(255, 255, 255); //颜色
    graphics.setFont(font);  //字体
    graphics.drawString(text, x,y,  Graphics.TOP | Graphics.HCENTER); //打印
   }
   final void drawToggleLabel(Graphics graphics, String text, int x, int y, int anchor)
   {
	   // MUSIC, ON and INSIDE map to one label, and OFF and BEHIND map to the other. The label is
	   // drawn centred 18 pixels left of x.
	   if(text.equals("MUSIC"))
	   {
	   	text = "开";
	   }
   	 	 if(text.equals("OFF"))
	   {
	   	text = "关";
	   }
	   if(text.equals("BEHIND"))
	   {
	   	text = "关";
	   }
	  if(text.equals("INSIDE"))
	   {
	   	text = "开";
	   }
	   if(text.equals("ON"))
	   {
	   	text = "开";
	   }
    graphics.setColor(255, 255, 255); //颜色
    graphics.setFont(font);  //字体
    graphics.drawString(text, x-18,y,  Graphics.TOP | Graphics.HCENTER); //打印
   }
  final void drawSettingLabel(Graphics graphics, String text, int x, int y, int anchor)
   {
	   // Weather keys are swapped for Chinese labels, and the number strings map to themselves.
	   if(text.equals("RANDOM"))
	   {
	   	text = "随机";
	   }
   	 	 if(text.equals("RAINY"))
	   {
	   	text = "雨天";
	   }
	   if(text.equals("SUNNY"))
	   {
	   	text = "晴天";
	   }
	   if(text.equals("2"))
	   {
	   	text = "2";
	   }
	   if(text.equals("3"))
	   {
	   	text = "3";
	   }
	   if(text.equals("5"))
	   {
	   	text = "5";
	   }
	   if(text.equals("7"))
	   {
	   	text = "7";
	   }
    graphics.setColor(255, 255, 255); //颜色
    graphics.setFont(font);  //字体
    graphics.drawString(text, x-18,y,  Graphics.TOP | Graphics.HCENTER); //打印
   }

   final void drawBuffer(Graphics graphics, int x, int y, int anchor)
   {
	  // Updates the shared charCount but not chars. Drawing uses whatever font the graphics
	  // already has, not the static font.
	  charCount = this.buffer.length();
	  String text = buffer.toString();
	  graphics.setColor(255, 255, 255);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
   }

   public final void configure(int x, int y, int width, int height, int style)
   {
      this.maxWidth = width;
      this.visibleHeight = height;
      this.lineCount = 0;
      this.lineWidth = 0;
      // The arrays are allocated once and reused by later calls. Only the counters are reset, so a
      // new box starts empty.
      if(this.encoded == null)
      {
         this.encoded = new byte[256];
         this.lineStarts = new short[64];
         this.lineWidths = new short[64];
      }

      this.byteCount = 0;
      this.maxScroll = 0;
   }

   public final void addLines(String[] lines)
   {
      for(int index = 0; index < lines.length; ++index)
      {
         // Each entry is wrapped with finishLine true, so it ends its own line even when it is
         // short.
         this.wrapText(lines[index], true);
      }

   }

   public final void wrapText(String text, boolean finishLine)
   {
      charCount = text.length();
      text.getChars(0, charCount, chars, 0);
      int start = 0;
      int lastSpace = -1;
      int byteCountAtSpace = -1;
      short widthAtSpace = 0;
      this.lineStarts[0] = 0;

      for(int index = start; index < charCount; ++index)
      {
         char ch = chars[index];
         int charWidth;
         if(ch == ' ')
         {
            lastSpace = index;
            // The +1 keeps the space's byte inside the line when it is cut back. widthAtSpace is
            // taken before the space's own width is added.
            byteCountAtSpace = this.byteCount + 1;
            widthAtSpace = (short)this.lineWidth;
            charWidth = this.defaultWidth;
         }
         else
         {
            int charIndex = this.charSet.indexOf(ch);
            charWidth = charIndex >= 0?this.charWidths[charIndex]:this.defaultWidth;
         }

         // Example with maxWidth 10 and width 3 for every character, on "ab cd": a, b and the
         // space fit (width 9), then c would reach 12. The line is cut back to just after the
         // space at width 6, and index returns to the space, so c starts the next line.
         if(this.lineWidth + charWidth > this.maxWidth)
         {
            // break at the last space if there was one on this line
            if(ch != ' ' && lastSpace >= 0)
            {
               index = lastSpace;
               lastSpace = -1;
               this.byteCount = byteCountAtSpace;
               this.lineWidth = widthAtSpace;
            }
            else if(ch != ' ')
            {
               // A word wider than the line is cut here; this character starts the next line.
               --index;
            }

            // When the overflowing character is a space, neither branch runs, so the space is
            // dropped at the break.
            this.endLine();
         }
         else
         {
            this.lineWidth += charWidth;
            this.appendChar(ch);
         }
      }

      // Without finishLine the line stays open, so the next wrapText call continues it from the
      // current lineWidth.
      if(finishLine)
      {
         this.endLine();
      }

      // maxScroll is the overflow in pixels and never goes below 0. For example, 5 lines of height
      // 12 in a 40-pixel box give 60 - 40 = 20.
      this.maxScroll = Math.max(0, this.lineCount * this.lineHeight - this.visibleHeight);
   }

   private final void appendChar(char ch)
   {
      // encoded grows in steps of 256 bytes. lineStarts and lineWidths stay at 64 entries, so at
      // most 63 lines fit.
      if(this.byteCount >= this.encoded.length)
      {
         byte[] grown = new byte[this.encoded.length + 256];
         System.arraycopy(this.encoded, 0, grown, 0, this.byteCount);
         this.encoded = grown;
      }

      // '|' marks a line end, unknown characters are stored as 255
      int charIndex = ch == '|'?254:this.charSet.indexOf(Character.toUpperCase(ch));
      this.encoded[this.byteCount++] = (byte)(charIndex < 0?-1:charIndex);
   }

   public final void endLine()
   {
      // The '|' byte is stored first, so lineStarts records the byte after it. For example, a
      // first line of 4 bytes gives lineStarts[1]=5.
      this.appendChar('|');
      this.lineWidths[this.lineCount] = (short)this.lineWidth;
      ++this.lineCount;
      this.lineStarts[this.lineCount] = (short)this.byteCount;
      this.lineWidth = 0;
   }

}
