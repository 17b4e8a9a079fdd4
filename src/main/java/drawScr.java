/*
 * Draws a three-day forecast table on a full-screen canvas. SendData splits the fetched text into
 * the public per-day arrays and loads a sky image for each day, and start1 measures the canvas and
 * sets the column widths. paint picks the largest font pair that fits, then draws a gradient
 * background, the city name and one column per day, with a row for each field. Fields keep their
 * defaults, empty strings and sky code 0001, until SendData fills them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class drawScr extends Canvas {
	
	private Image image1, image2, image3, imageMenu;
	/**
	 * xb is the outer margin, Wtbl the width of one of three columns and Wtbl2 half of it, dx the
	 * left offset that centres an image in its column, and y0 the top of the table.
	 */
	private int GrH, GrW, ImW, ImH, dx, xb, Wtbl, Wtbl2, y0;
	/**
	 * szLg and szSm are the pixel heights of the large and small fonts. H is the height the
	 * content needs and TblH the height available. W is the width of a sample value in the small
	 * font.
	 */
	private int xc, SizeBig, SizeSmall, szLg, szSm, H, TblH, W;
	public String 
	resCity="";
	public String[] 
	resDay={"","",""},
	resSky={"0001","0001","0001"},
	resTempDay={"","",""},
	resTempNight={"","",""},
	resDens={"","",""},
	resWater={"","",""},
	resWindVector={"","",""},
	resWindSpeed={"","",""};

	public void start1 () {
				
		xb = 6;
		GrH = this.getHeight();
		GrW = this.getWidth();
		    
		try {
			image1 = Image.createImage("/"+resSky[0]+".png");
			image2 = Image.createImage("/"+resSky[1]+".png");
			image3 = Image.createImage("/"+resSky[2]+".png");
		} catch (IOException e) {};
			
		// The first image's size is used for all three columns. With a width of 240, Wtbl =
		// (240-12)/3 = 76 and Wtbl2 = 38, and a 40-pixel image gives dx = 18.
		ImW = image1.getWidth();
		ImH = image1.getHeight();
		Wtbl = (GrW - xb - xb) / 3;
		Wtbl2 = Wtbl / 2;
		dx = (Wtbl - ImW) / 2;
		
		xc = GrW / 2;
	   }
	
	public void run() {
  		while(true) {
	  		repaint();
	    }
  	}
	
	
	
		/**
		 * Recomputes the fit values for one pair of font sizes. H adds the large font height, 1
		 * pixel, the image height and five small-font rows. TblH is the screen height less the
		 * margin, one large row, one small row and 3 pixels.
		 */
		private void DataHeight(int szLg1, int szSm1, Graphics m1) {
			
			SizeBig = szLg1;
			SizeSmall = szSm1;
			m1.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD , SizeBig));
			szLg= m1.getFont().getHeight();
			m1.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD , SizeSmall));
			szSm= m1.getFont().getHeight();
		    
			H = szLg+1+ImH + 5*szSm+0;
			TblH = GrH-xb-szLg-szSm-3;
			W = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD , SizeSmall).stringWidth("777 \u043c\u043c\u043c");
		};
		
		public void paint(Graphics m) {
			
		int szVcentral=0;
		boolean isWater=true;
			
			// shrink the fonts until the table fits; the humidity row is dropped at the smallest size
			DataHeight (Font.SIZE_LARGE, Font.SIZE_LARGE, m);
			// Each failed test steps down one pair: large/large, large/medium, medium/medium,
			// medium/small, small/small. The last pair is used whether or not it fits.
			if ((H > TblH) | (W > Wtbl )) {			
				DataHeight (Font.SIZE_LARGE, Font.SIZE_MEDIUM, m);
				if ((H > TblH) | (W > Wtbl)) {
					DataHeight (Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, m);
					if ((H > TblH) | (W > Wtbl)) {
						DataHeight (Font.SIZE_MEDIUM, Font.SIZE_SMALL, m);
						if ((H > TblH) | (W > Wtbl)) {
							DataHeight (Font.SIZE_SMALL, Font.SIZE_SMALL, m);
							isWater=false;
						}
					}
				}
			}
			
			if (!isWater) {
				// szVcentral spreads the spare height between rows, over six gaps without the
				// humidity row and seven with it. For example, 50 spare pixels with humidity give
				// 50/7 = 7. With fewer than 7 spare pixels, no gap is added.
				if ((TblH - H)>=7) {
					szVcentral = (TblH - H)/6;
					if (szVcentral > (TblH - H) / 6) szVcentral--; 
				}
			} else {
				if ((TblH - H)>=7) {
					szVcentral = (TblH - H)/7;
					if (szVcentral > (TblH - H) / 7) szVcentral--; 
				}
			}
				
			m.setColor(0, 155, 155);
			m.fillRect(0, 0, GrW, GrH);
			
			int redRise=40,greenRise=50;
			int blueRise = 130;
			// vertical gradient background
			for (int y=0; y<=GrH; y++) {
				// Colour runs from (20,30,85) at the top to (60,80,215) at y = GrH.
				m.setColor(redRise*y/GrH+20, greenRise*y/GrH+30, blueRise*y/GrH+85);
				m.drawLine(0, y, GrW, y);
			}
			
		
			m.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, SizeBig));
			
			y0=szLg;
						
			String cityname = resCity.toUpperCase();	
			m.setColor(0, 0, 0);
			// Drawn first in black, one pixel down and right, then in white, so the name gets a
			// shadow.
			m.drawString(cityname, xc + 1, 1 + 1, Graphics.TOP | Graphics.HCENTER);
			m.setColor(255, 255, 255);			
			m.drawString(cityname, xc, 1, Graphics.TOP | Graphics.HCENTER);
			y0++;
			int y00=y0+szVcentral;		
			m.setColor(0, 55,55);
			// A dark rectangle offset by 3 pixels under the white panel forms its shadow.
			m.fillRect(xb + 3, y0 + 3, GrW - xb*2, GrH - y0 - xb);
			m.setColor(255, 255, 255);
			m.fillRect(xb, y0, GrW - xb*2, GrH - y0 - xb);		
			m.setColor(0, 0, 0);
			m.drawRect(xb, y0, GrW-xb*2, GrH-xb-y0);		
			m.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD , SizeSmall));
		
			m.drawString(resDay[0], xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resDay[1], xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resDay[2], xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
							
			// Each row moves y00 down by its own height plus the gap szVcentral.
			y00=y00+szSm+szVcentral;
			m.drawImage(image1, xb+dx, y00, Graphics.TOP | Graphics.LEFT);
			m.drawImage(image2, xb+dx+Wtbl, y00, Graphics.TOP | Graphics.LEFT);
			m.drawImage(image3, xb+dx+Wtbl+Wtbl, y00, Graphics.TOP | Graphics.LEFT);
			
			// The separator sits halfway into the gap above the images.
			m.drawLine(xb+3, y00-szVcentral/2, GrW-xb-3, y00-szVcentral/2); 
			
			y00=y00+ImH+szVcentral;
			m.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SizeSmall));
			m.drawString("\u0414 "+resTempDay[0], xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString("\u0414 "+resTempDay[1], xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString("\u0414 "+resTempDay[2], xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			
			y00=y00+szSm+szVcentral;
			m.drawString("\u041d "+resTempNight[0], xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString("\u041d "+resTempNight[1], xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString("\u041d "+resTempNight[2], xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			
			y00=y00+szSm+szVcentral;		
			m.drawString(resDens[0]+" \u043c\u043c", xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resDens[1]+" \u043c\u043c", xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resDens[2]+" \u043c\u043c", xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			
			if (isWater) {
				y00=y00+szSm+szVcentral;
				m.drawString(resWater[0]+"%", xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
				m.drawString(resWater[1]+"%", xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
				m.drawString(resWater[2]+"%", xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			}
			y00=y00+szSm+szVcentral;
			m.drawString(resWindSpeed[0]+"\u043c/c", xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resWindSpeed[1]+"\u043c/c", xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resWindSpeed[2]+"\u043c/c", xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			
			// The wind direction row follows the speed row with no gap.
			y00=y00+szSm;
			m.drawString(resWindVector[0], xb+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resWindVector[1], xb+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
			m.drawString(resWindVector[2], xb+Wtbl+Wtbl+Wtbl2, y00, Graphics.TOP | Graphics.HCENTER );
					
			// Two vertical lines split the panel into three columns.
			m.drawLine(xb+Wtbl, y0+3, xb+Wtbl,GrH-xb-3);
			m.drawLine(xb+Wtbl+Wtbl, y0+3, xb+Wtbl+Wtbl,GrH-xb-3);
		}


		/**
		 * Each day's fields come in this order: day, sky code, day temperature, night temperature,
		 * precipitation, humidity, wind direction, wind speed. Data with no '|' (a failed fetch)
		 * leaves the table empty; from 1 to 24 '|' makes substring throw.
		 */
		public void SendData(String DataInput, String sityname) {
			// After a leading header field, each of the three days has eight '|'-separated fields
			int DS=0;
			int D1=0;
	
			DS=DataInput.indexOf("|", D1)+1;
			resCity=sityname;
			// indexOf returns -1 when there is no '|', which makes DS 0.
			if (DS == 0) return;
			
			for (int i = 0; i <= 2; i++) {
			
			// DS always points just past the previous '|', and each field ends at the next one. So
			// a full parse needs 25 '|': one after the header and eight per day.
			D1=DataInput.indexOf("|", DS);
			resDay[i]=DataInput.substring(DS,D1);
			DS=D1+1;
			
			D1=DataInput.indexOf("|", DS);
			resSky[i]=DataInput.substring(DS, D1);
			DS=D1+1;
			 
			D1=DataInput.indexOf("|", DS);
			resTempDay[i]=DataInput.substring(DS, D1);
			DS=D1+1;
			
			D1=DataInput.indexOf("|", DS);
			resTempNight[i]=DataInput.substring(DS, D1);
			DS=D1+1;
			 
			D1=DataInput.indexOf("|", DS);
			resDens[i]=DataInput.substring(DS, D1);
			DS=D1+1;
			
			D1=DataInput.indexOf("|", DS);
			resWater[i]=DataInput.substring(DS, D1);
			DS=D1+1;
				
			D1=DataInput.indexOf("|", DS);
			resWindVector[i]=DataInput.substring(DS, D1);
			DS=D1+1;
			 
			D1=DataInput.indexOf("|", DS);
			resWindSpeed[i]=DataInput.substring(DS, D1);
			DS=D1+1;				
			
			}
			 	
			 // The images are reloaded for the parsed sky codes, but ImW and dx from start1 are
			 // not recomputed.
			 try {
					image1 = Image.createImage("/"+resSky[0]+".png");
					image2 = Image.createImage("/"+resSky[1]+".png");
					image3 = Image.createImage("/"+resSky[2]+".png");					
				} catch (IOException e) {};	
		}
	
}
