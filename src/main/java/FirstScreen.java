/*
 * Shows a full-screen splash: a black background with an image at the centre and one line of text
 * each at the top and bottom. start caches the canvas size and centre, loads the image and
 * launches a thread that repaints every 100 ms until stop clears running.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FirstScreen extends Canvas implements Runnable {
	private Image image1;
	private int GrH, GrW;
	private int ImW, ImH;
	private int xc, yc;
	/**
	 * The repaint thread checks this each pass; after stop sets it false, the loop ends after its
	 * current sleep.
	 */
	private boolean running =true;
	
	public void start () {
		
		GrH = getHeight();
	    GrW = getWidth(); 
		xc = GrW / 2;
		yc = GrH / 2;
		
		try {image1 = Image.createImage("/Logo.png");
		} catch (IOException e) {};
		
		new Thread(this).start();
	}

	public void stop() {
		running=false;
	}

		public void run() {
	  		while(running) {
		  		repaint();
		  		try {Thread.sleep(100);} catch (InterruptedException e) {};	      
	  		}
	  	}


  	public void paint(Graphics menu) {
	  		menu.setColor(0, 0, 0);
	  		menu.fillRect(0, 0, GrW, GrH);

    		menu.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD , Font.SIZE_MEDIUM));      
			
			menu.drawImage(image1, xc , yc, Graphics.HCENTER|Graphics.VCENTER);
    		menu.setColor(255, 255, 255);
			menu.drawString("www.meteo-app.example " , xc, 0, Graphics.TOP | Graphics.HCENTER);
			menu.drawString("\u0418.\u0418.\u0418\u0432\u0430\u043d\u043e\u0432 (c) v1.1" , xc, GrH, Graphics.BOTTOM  | Graphics.HCENTER);
  		}

}
