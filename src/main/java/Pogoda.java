/*
 * Runs a weather forecast app. It loads a city list from a bundled resource, restores the last
 * chosen city code from a record store, fetches forecast text over HTTP for that code and hands it
 * to a drawScr canvas. The one Display is shared by the splash, the city List and the forecast
 * screen, and commandAction switches between them. Each new city choice or update fetches again,
 * saves CurCity back to the store and builds a fresh forecast screen. CitiName and CitiCode are
 * parallel arrays of k_size entries.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Pogoda extends MIDlet implements CommandListener {		
	/**
	 * The store holds one record, the current city code as bytes.
	 */
	static final String DBNAME = "PogodaData";
    private Command 
    		exitCommand,
    		checkCity,
    		makeUpdate,
    		ListOK,
    		ListCancel;
	private Display mydisplay = Display.getDisplay(this);
	private ImageItem ScrImg;
	private List CityList;
    private String str;
    private String[] CitiName;
    private String[] CitiCode;
    private String CurCity;
    private int k_size;    
    /**
     * Raw forecast text from the last fetch, passed to drawScr.SendData and reused when the city
     * list is cancelled.
     */
    private String DataRMS;
    private drawScr myScr;
    
   
  public Pogoda() {
    exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT, 1);
    checkCity = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0433\u043e\u0440\u043e\u0434", Command.OK, 2);
    makeUpdate = new Command("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435", Command.OK, 2);
    ListOK = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.EXIT, 1);
    ListCancel = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.OK, 2);
  }
  
  /**
   * Order matters here. The splash goes up first, and the city arrays must exist before the List
   * is built. The saved city must be read before ReloadData fetches by CurCity. The fetch and the
   * forecast screen come on a thread of their own, so startApp returns while the splash is up.
   */
  public void startApp() {
	    
	  	final FirstScreen flash = new FirstScreen ();		
		flash.setFullScreenMode(true);
	    flash.start();
	    mydisplay.setCurrent(flash);
	    
	    fillCityArrays();
	    // List positions equal indexes into CitiName and CitiCode, which commandAction relies on.
	    CityList = new List ("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0433\u043e\u0440\u043e\u0434", List.EXCLUSIVE, CitiName, null);
	    CityList.addCommand (ListCancel);
	    CityList.addCommand (ListOK);
	    CityList.setCommandListener (this);
	    
		ReadFromRMS(); 
	    
	    new Thread() {
	    	public void run() {
	    		ReloadData();

	    		flash.stop();
	    
	    		GRshow(); 
	    	}
	    }.start();
  }

  public void pauseApp() {
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Fetches for CurCity and then saves CurCity, so the saved code is the one last fetched, whether
   * or not the fetch succeeded.
   */
  public void ReloadData() {
	  
	  connect();
	  WriteToRMS();
  }
  
  public void destroyApp(boolean unconditional) {
  }
  
 
  
  private void GRshow () {
	  myScr = null; 
	  drawScr scr = new drawScr();
	  	
	  scr.addCommand (exitCommand);
	  scr.addCommand (checkCity);
	  scr.addCommand (makeUpdate);
	  scr.setCommandListener(this);
	  scr.setFullScreenMode(true);
	  // start1 measures the canvas and the default sky images. SendData then loads the images for
	  // the fetched sky codes and keeps the widths from start1.
	  scr.start1();	  
	  int cityIndex = 0;
	  
	  // index of the current city in the list
	  for (int i1 = 0; i1 < k_size; i1++)
	  	  if (CurCity.equals(CitiCode[i1]))
	  		  cityIndex=i1;   
	  
	  // cityIndex stays 0 when CurCity matches no code, so the first city name is shown.
	  scr.SendData(DataRMS, CitiName[cityIndex]);
	  
	  mydisplay.setCurrent(scr);
  }

    
  /**
   * checkCity shows the list with the current city preselected. ListOK adopts the chosen code,
   * fetches and rebuilds the forecast. ListCancel rebuilds it from the cached DataRMS. makeUpdate
   * fetches again for the same city.
   */
  public void commandAction(Command c, Displayable s) {
    if (c == exitCommand) {
    	destroyApp(false);
        notifyDestroyed();

    } else if (c == checkCity) {
    	// Same lookup as in GRshow: the last matching code wins, and 0 is used if none matches.
    	int cityIndex = 0;	
    	for (int i1 = 0; i1 < k_size; i1++)
    	  	  if (CurCity.equals(CitiCode[i1]))
    	  		  cityIndex=i1;   
    	CityList.setSelectedIndex(cityIndex,true);
    	mydisplay.setCurrent(CityList);		
    } else if (c == ListOK) {
    	int cityIndex = CityList.getSelectedIndex();
    	CurCity=CitiCode[cityIndex];
    	ReloadData();
    	GRshow ();
    } else if (c == ListCancel) {
    	GRshow ();
    } else if (c == makeUpdate) {
    	ReloadData();
    	GRshow ();
     }
      
  }

  
  // Reads a resource file, mapping single-byte Cyrillic codes 192..255 to Unicode
  public String getText(String fileIn) {
	    DataInputStream currin = new DataInputStream(getClass().getResourceAsStream(fileIn)); 
	    StringBuffer ReadInput1 = new StringBuffer();	      	    
	    int d=0;
	      
	    try {  
		      while ((d = currin.read()) != -1) {
		    	      // For example, byte 192 becomes 192+848 = 1040 and 255 becomes 1103. Bytes
		    	      // below 192 pass through unchanged.
		    	      if ((d >= 192) && (d<=255)) d+=848;
		    	      ReadInput1.append((char)d );
		      }
		      currin.close(); 
	    } catch (Exception e) { System.err.println("ERROR in getText() " + e);}
	    
	    return ReadInput1.toString();
  }
 
  
  /**
   * city.txt starts with a count before the first '|'. Then, for each city, come a name and a
   * code. Each field is taken from three characters past the preceding '|' up to the next '|', so
   * two characters after each '|' are skipped. With a count of 2, the loop reads four fields.
   */
  private void fillCityArrays() {
	    
	    str=getText("/city.txt");
	    
		int pnt1=0;
		int pnt2=str.indexOf("|");
		k_size=Integer.parseInt(str.substring(0, pnt2));		

		CitiName = new String[k_size];
	    CitiCode = new String[k_size];
		
	    for (int i = 0; i < k_size; i++) {		    	
			 pnt1=pnt2;
			 pnt2=str.indexOf("|",pnt1+1);
			 CitiName[i]=str.substring(pnt1+3, pnt2);
			 
			 pnt1=pnt2;
			 pnt2=str.indexOf("|",pnt1+1);	
			 CitiCode[i]=str.substring(pnt1+3, pnt2);
	    }		
	    str="";
	}

    private void connect() {
        StreamConnection connection = null;
        InputStream openstream = null;
        String Dom = "http://www.meteo-app.example";
        String Master = "/pogoda";
        String Page=	"/p_view.php";
        String Param = "?city_num=";
        // The city code is appended as the value of the query parameter.
        String Message = Dom +Master+ Page + Param + CurCity;
        int d=0;
        str = "";
        
        try {
            connection = (StreamConnection) Connector.open(Message);
            openstream = connection.openInputStream();
            while ((d = openstream.read()) != -1) {
            	// Same byte-to-char mapping as in getText.
            	if ((d >= 192) && (d<=255)) d+=848;
            	str = str + (char) d;
            }
        } catch (IOException e) {
            e.printStackTrace();
            str = "";
        } finally {
            try {
                if (openstream != null)
                    openstream.close();

                if (connection != null)
                    connection.close();
            } catch (IOException e) {
            }
        }
        
       // After an IOException, DataRMS is empty, whatever was read before the failure.
       DataRMS=str;
    }
    
    /**
     * Returns 1 when a saved code was read, or -1 when the default code was set instead.
     */
    private int ReadFromRMS (){
      RecordStore file = null;
      
      try {
    	  file = RecordStore.openRecordStore(DBNAME, true);
    	  // In a newly created, empty store, getRecord(1) throws InvalidRecordIDException. That is
    	  // a RecordStoreException, so the store is closed and the default code below is used.
    	  byte[] buffer = file.getRecord(1);
    	  // Decodes with the platform default encoding, the same one getBytes uses in WriteToRMS.
    	  CurCity = new String(buffer, 0, buffer.length);
    	  file.closeRecordStore();
      }catch (RecordStoreException e1) {
    	  try { if (file != null) file.closeRecordStore(); } catch (RecordStoreException e2) {}
    	  CurCity = "27612";
    	  return  -1;
      }
      return 1;
    }

    private void WriteToRMS() {
        RecordStore file = null;
        
        // Deleting the whole store first leaves the new record as the only one, with ID 1, which
        // is the ID ReadFromRMS reads. A failed delete, as when no store exists yet, is ignored.
        try{ RecordStore.deleteRecordStore(DBNAME); } catch (Exception e1) {};
	        	        
        try {
        	file = RecordStore.openRecordStore(DBNAME, true);
	        byte[] buffer = CurCity.getBytes();
	        file.addRecord(buffer, 0, buffer.length);
	        file.closeRecordStore();
        } catch (RecordStoreException e) {}
    }




}
