/*
 * Runs a mode menu and an on-device level editor for three leagues of levels, kept in a byte
 * layout read from a bundled resource or a record store. Edit starts a worker thread that polls
 * volatile flags set by the two commandAction callbacks. Those flags make it build the Play/Edit
 * form once, hand control to mMicro.run for play, or load the levels and show a MyCanvas whose
 * menu commands edit them. OpenFile fetches raw bytes, LoadFile parses them into pLeague, and
 * SaveFile encodes pLeague and replaces record 1. Every Read and Write helper shares the cursor
 * nPosition, so callers set it before parsing or encoding.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Remix  implements ItemCommandListener, CommandListener, Runnable {

	Micro mMicro;

	Display mDisplay;
	
	StringItem mPlay = new StringItem("Play", "", Item.BUTTON);
	
	StringItem mEdit = new StringItem("Edit", "", Item.BUTTON);
	
	private static final Command CMD_PLAY = new Command("Play", Command.ITEM, 1);

	private static final Command CMD_EDIT = new Command("Edit", Command.ITEM, 1);
	
	/**
	 * Written by the command callbacks on the UI thread and polled by run on the worker thread,
	 * hence volatile; bPlay makes run hand over to mMicro.run.
	 */
	public volatile boolean bPlay = false;
	public volatile boolean bEdit = false;
	
	/**
	 * Cleared once run has built the mode form, so the form is built only on the first pass of the
	 * loop.
	 */
	boolean bInit = true;
	
	/**
	 * The worker loop continues while true; it is set false only after a play session returns.
	 */
	boolean bRun = true;
	
	/**
	 * Parses the level bytes into pLeague in two passes: the header gives, per league, an int
	 * level count and, per level, an int data offset and a zero-terminated name; then each level's
	 * block is read from its offset. A true bForce makes OpenFile read the bundled resource
	 * instead of the record store.
	 */
	void LoadFile(boolean bForce)
	{		
		fFile = OpenFile("levels1.mrg", bForce);		
		for(int i = 0; i < 3; i++)
		{
			pLeague[i] = new MyLeague();
			pLeague[i].nLvl = ReadInt(fFile);
			pLeague[i].pLevels = new MyLevel[pLeague[i].nLvl];
			for(int j = 0; j < pLeague[i].nLvl; j++)
			{
				pLeague[i].pLevels[j] = new MyLevel();
				pLeague[i].pLevels[j].fPointer = ReadInt(fFile);
				pLeague[i].pLevels[j].Name = "";
			    // Each byte becomes one char, so names are single-byte text; reading stops at the
			    // zero byte, which is not kept.
			    char ch;
				do
			    {			
		            ch = (char)ReadByte(fFile);		            
		            if(ch != 0)
		            	pLeague[i].pLevels[j].Name += ch;		            
			    }
			    while(ch != 0);
			}
		}
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < pLeague[i].nLvl; j++)
			{
				// Jump the shared cursor to this level's block; its leading marker byte is then
				// skipped unread.
				nPosition = pLeague[i].pLevels[j].fPointer;
				ReadByte(fFile);
				int n = ReadInt(fFile);				
	            // Only the high 16 bits of each stored int are kept, scaled by 8: bytes 00 05 00
	            // 00 give 0x50000, then 5, then 40. SaveFile applies the inverse.
	            pLeague[i].pLevels[j].x0 = (n >> 16) << 3;
				n = ReadInt(fFile);				
	            pLeague[i].pLevels[j].y0 = (n >> 16) << 3;
				n = ReadInt(fFile);				
	            pLeague[i].pLevels[j].EndX = (n >> 16) << 3;
				n = ReadInt(fFile);				
	            pLeague[i].pLevels[j].EndY = (n >> 16) << 3;
	            pLeague[i].pLevels[j].nPoints = ReadShort(fFile);
	            pLeague[i].pLevels[j].pPoints = new POINT2[pLeague[i].pLevels[j].nPoints];
	            
	            //first point
	            int nx, ny;
				nx = ReadInt(fFile);				
				ny = ReadInt(fFile);
	            pLeague[i].pLevels[j].pPoints[0] = new POINT2();
	            pLeague[i].pLevels[j].pPoints[0].x = nx;
	            pLeague[i].pLevels[j].pPoints[0].y = ny;
	            
				// Later points are deltas from the previous point: bytes 10 and -5 after (100, 20)
				// give (110, 15).
				for(short z = 1; z < pLeague[i].pLevels[j].nPoints; z++)
				{
					pLeague[i].pLevels[j].pPoints[z] = new POINT2();					
					int bx, by;
			    	bx = ReadByte(fFile);
			    	// -1 marks a point stored as absolute ints instead of byte deltas
			        if(bx == -1)
			        {
			        	// Zeroing the running sums makes the following additions yield the
			        	// absolute values.
			        	nx = 0; ny = 0;
			        	bx = ReadInt(fFile);
			        	by = ReadInt(fFile);
			        }
			        else
			        	by = ReadByte(fFile);
	            	nx += bx;
	            	ny += by;
		            pLeague[i].pLevels[j].pPoints[z].x = nx;
		            pLeague[i].pLevels[j].pPoints[z].y = ny;
			    }
			}							
		
	}
	
    /**
     * Returns the level bytes from the bundled resource when bForce is set or no store of that
     * name exists, else from record 1 of the store. A missing store is created, and resource bytes
     * are added only while the store holds no records, so a forced reload leaves a stored copy in
     * place. Resets the cursor and sets nSize; store and I/O exceptions are caught and ignored.
     */
    public byte[] OpenFile(String sName, boolean bForce)
    {
	    nPosition = 0;
	    byte[] fFile = new byte[1024];
	    RecordStore rs = null;
	    boolean bRms = true;
	    try
	    {
		    rs =  RecordStore.openRecordStore(sName, false);
	    }
	    catch (RecordStoreNotFoundException ex)
	    {
	    	bRms = false;
	    	System.out.println("Not exist");
	    	try
	    	{
	    		rs =  RecordStore.openRecordStore(sName, true);
	    	}
        catch (RecordStoreException r) {}
	    }
	    catch (RecordStoreException ex) {}

	    if(bForce || !bRms)
	    {
	    	System.out.println("Reading from file");
	    	try
    		{
	            InputStream is = null;
            	// A leading slash makes the resource name absolute, so lookup does not depend on
            	// this class's package.
            	if(sName.charAt(0) == '/')
            		is = getClass().getResourceAsStream(sName);
            	else
            		is = getClass().getResourceAsStream("/" + sName);

	            // first pass only counts the bytes
	            int x = 0;
	            nSize = 0;
	            while(x != -1)
	            {
	            	x = is.read();
	    			if(x != -1) nSize++;
	            }
	            // The stream is reopened because the counting pass consumed it; exactly nSize
	            // bytes are then copied.
	            fFile = new byte[nSize];
	            is.close();
	            
    	    	if(sName.charAt(0) == '/')
    	    		is = getClass().getResourceAsStream(sName);
    	    	else
    	    		is = getClass().getResourceAsStream("/" + sName);
	            
	            for(int i = 0; i < nSize; i++)
	            	fFile[i] = (byte)is.read();
	            is.close();
			}
			catch (IOException exception)		{}
	    	
	    	//trying to write to RMS Memory
	    	try
	    	{
	    		if(rs.getNumRecords() == 0)
	    			rs.addRecord(fFile, 0, nSize);
	    	}
	        catch (RecordStoreNotOpenException ex1) {}
	    	catch (RecordStoreFullException ex2) {}
	    	catch (RecordStoreException ex3) {}
	    }
	    else
	    {
	    	System.out.println("Reading from RMS Memory");
	    	try
	    	{
	            fFile = rs.getRecord(1);
	    	}
	        catch (RecordStoreNotOpenException ex1) {}
	        catch (InvalidRecordIDException ex2) {}
	    	catch (RecordStoreException ex3) {}
	    }
    	// When the store existed, nSize is taken from the returned array's length.
    	if(bRms)
    		nSize = fFile.length;
        
        System.out.println("File size: " + Integer.toString(nSize));

	    try
	    {
		    rs.closeRecordStore();
	    }
	    catch (RecordStoreNotOpenException ex1) {}
	    catch (RecordStoreException ex2) {}
	    
	    return(fFile);
    }

	/**
	 * Reads four bytes big-endian and advances the cursor by 4; masking with 255 stops signed
	 * bytes from sign-extending, so FF 00 00 01 gives 0xFF000001.
	 */
	public int ReadInt(byte[] b)
    {
        return((b[nPosition++] & 255) << 24 | (b[nPosition++] & 255) << 16 | (b[nPosition++] & 255) << 8 | b[nPosition++] & 255);
    }

	/**
	 * Returns the byte signed, so 0xff comes back as -1, the value LoadFile tests for.
	 */
	public byte ReadByte(byte[] b)
	{
		return(b[nPosition++]);
	}

	/**
	 * Copies data.length bytes from the cursor into data.
	 */
	public void ReadFully(byte[] buf, byte[] data)
	{
		for(int i  =0; i < data.length; i++)
			data[i] = buf[nPosition++];
	}
	
	/**
	 * Big-endian 16 bits; the cast makes values from 0x8000 up negative.
	 */
	public short ReadShort(byte[] b)
	{
		return((short)((b[nPosition++] & 255) << 8 | b[nPosition++] & 255));
	}	

    /**
     * Moves the cursor forward by n without reading, printing n to the console.
     */
    public int SkipBytes(int n)
    {
    	nPosition += n;
    	System.out.println(Integer.toString(n));
        return(n);
    }	

    /**
     * Mirror of ReadInt, writing big-endian and advancing by 4; the buffer must have room, which
     * SaveFile ensures by sizing it first.
     */
    public void WriteInt(byte[] b, int i)
    {
    	b[nPosition++] = (byte)((i >> 24) & 255);
    	b[nPosition++] = (byte)((i >> 16) & 255);
    	b[nPosition++] = (byte)((i >> 8) & 255);
    	b[nPosition++] = (byte)((i >> 0) & 255);
    }

	public void WriteByte(byte[] b, byte n)
	{
		b[nPosition++] = n;
	}
	
    /**
     * Writes the low 16 bits big-endian, matching ReadShort.
     */
    public void WriteShort(byte[] b, short s)
    {
    	b[nPosition++] = (byte)((s >> 8) & 255);
    	b[nPosition++] = (byte)((s >> 0) & 255);
    }
    
    /**
     * Encodes pLeague in the layout LoadFile reads and stores it as record 1 of the existing
     * store. A sizing pass first computes the total length and each level's data offset, since the
     * header holds those offsets before the data are written. The writing pass must make exactly
     * the same choices, or the offsets and array size would not match the bytes written.
     */
    void SaveFile()
    {    	
    	nPosition = 0;
    	nSize = 0;
	    RecordStore rs = null;
	    try
	    {
		    rs =  RecordStore.openRecordStore("levels1.mrg", false);
	    }
	    catch (RecordStoreException ex) 
	    {	    	
	    	}

	    int offsets[][] = new int[3][];
	    int dataOffsets[][] = new int[3][];
	    //header size
		for(int i = 0; i < 3; i++)
		{
			dataOffsets[i] = new int[pLeague[i].nLvl];
			offsets[i] = new int[pLeague[i].nLvl];
			// A league header is a 4-byte count plus, per level, a 4-byte offset, the name bytes
			// and a zero: one level named abc takes 4 + 4 + 3 + 1 = 12 bytes.
			nSize += 4;
			for(int j = 0; j < pLeague[i].nLvl; j++)
			{
				offsets[i][j] = nSize;
				nSize += 4;
				for(int q = 0; q < pLeague[i].pLevels[j].Name.length(); q++)
				{
					nSize++;
				}				
				nSize++;//null level name
			}			
		}
		
		
		for(int i = 0; i < 3; i++)
			for(int j = 0; j < pLeague[i].nLvl; j++)
			{
				// Blocks follow the header in league then level order, so each offset is the
				// running size; the fixed part of a block is 27 bytes.
				dataOffsets[i][j] = nSize;
				
				nSize ++; //0x33
				nSize += 4; //x0
				nSize += 4; //y0
				nSize += 4; //EndX
				nSize += 4; //EndY
				nSize += 2; //NumPoints
				nSize += 4; //firstX
				nSize += 4; //firstY
				
				for(short t = 1; t < pLeague[i].pLevels[j].nPoints; t++)
				{
					int dx, dy;
					// For points (0,0), (10,-5), (300,0) the deltas are (10,-5), taking 2 bytes,
					// and (290,5), taking 9, so the block is 27 + 11 = 38 bytes.
					dx = pLeague[i].pLevels[j].pPoints[t].x - pLeague[i].pLevels[j].pPoints[t - 1].x;
					dy = pLeague[i].pLevels[j].pPoints[t].y - pLeague[i].pLevels[j].pPoints[t - 1].y;
					// A delta outside -128..127 on either axis, or a dx of -1 (whose byte is the
					// escape), is stored as 0xff plus two absolute ints: 9 bytes instead of 2.
					if(dx >= -128 && dx <= 127 && dx != -1 && dy >= -128 && dy <= 127)
					{
				    	nSize++; //dx
				    	nSize++; //dy
					}
					else
					{
						nSize++; //0xff
				        nSize += 4; //x
				        nSize += 4; //y
					}
			    }
			}
	    byte newFile[] = new byte[nSize];
	    
		for(int i = 0; i < 3; i++)
		{
			// The offsets written here come from the sizing pass, so they point at the blocks
			// written next.
			WriteInt(newFile, pLeague[i].nLvl);
			for(int j = 0; j < pLeague[i].nLvl; j++)
			{
				WriteInt(newFile, dataOffsets[i][j]);
				for(int q = 0; q < pLeague[i].pLevels[j].Name.length(); q++)
				{
					// Each char is narrowed to its low 8 bits, matching the byte-per-char read in
					// LoadFile.
					WriteByte(newFile, (byte)pLeague[i].pLevels[j].Name.charAt(q));					
				}
				WriteByte(newFile, (byte)0); //null name
			}			
		}		
		for(int i = 0; i < 3; i++)
		{
			for(int j = 0; j < pLeague[i].nLvl; j++)
			{
				// Marker byte that LoadFile skips.
				WriteByte(newFile, (byte)0x33);
				// Inverse of the load scaling: a multiple of 8 such as 40 becomes (40 << 16) >> 3
				// = 0x50000, which loads back as 40.
				WriteInt(newFile, (pLeague[i].pLevels[j].x0 << 16) >> 3); //x0
				WriteInt(newFile, (pLeague[i].pLevels[j].y0 << 16) >> 3); //y0
				WriteInt(newFile, (pLeague[i].pLevels[j].EndX << 16) >> 3); //EndX
				WriteInt(newFile, (pLeague[i].pLevels[j].EndY << 16) >> 3); //EndY

				WriteShort(newFile, pLeague[i].pLevels[j].nPoints);
				WriteInt(newFile, pLeague[i].pLevels[j].pPoints[0].x);
				WriteInt(newFile, pLeague[i].pLevels[j].pPoints[0].y);

				for(short t = 1; t < pLeague[i].pLevels[j].nPoints; t++)
				{
					int dx, dy;
					dx = pLeague[i].pLevels[j].pPoints[t].x - pLeague[i].pLevels[j].pPoints[t - 1].x;
					dy = pLeague[i].pLevels[j].pPoints[t].y - pLeague[i].pLevels[j].pPoints[t - 1].y;
					if(dx >= -128 && dx <= 127 && dx != -1 && dy >= -128 && dy <= 127)
					{
				    	WriteByte(newFile, (byte)dx);
				    	WriteByte(newFile, (byte)dy);
					}
					else
					{
						// The absolute point follows, which LoadFile recovers by zeroing its
						// running sums before adding.
						WriteByte(newFile, (byte)0xff);
						WriteInt(newFile, pLeague[i].pLevels[j].pPoints[t].x);
						WriteInt(newFile, pLeague[i].pLevels[j].pPoints[t].y);
					}
				}
			}
		}
		
		System.out.println(nSize);
	    
	    try
	    {
	          // Replaces record 1, the one OpenFile added, then closes the store; failures are
	          // ignored.
	          rs.setRecord(1, newFile, 0, newFile.length);
		    rs.closeRecordStore();
	    }
	    catch (RecordStoreException ex1) {}
    }
	
	Thread mThread;
	
	/**
	 * Keeps the game and display for later use and starts the worker thread; bInit starts true, so
	 * its first pass shows the mode form.
	 */
	public void Edit(Micro m, Display d)
	{
		mMicro = m;
		mDisplay = d;		
		
		mThread = new Thread(this);
		mThread.start();
	}
	
	    /**
	     * Play and Edit only set flags for run to act on; the two OK buttons apply their form to
	     * the current level and return to the canvas.
	     */
	    public void commandAction(Command command, Item item) {
			if (command == CMD_PLAY) {
		        bPlay = true;
		        bShow = false;
			    }
			else if (command == CMD_EDIT) {
					bPlay = false;
					bShow = true;
					bEdit = true;
					bEditInit = true;				
			    }
			else if (command == CMD_NAMEOK) {
				pLeague[iCurLeague].pLevels[iCurLvl].Name = NameField.getString();
				mDisplay.setCurrent(mCanvas);
				bLoading = false;
			    }
			else if (command == CMD_LEVELOK) {
				// The form stays open while a field is empty or the count is below one.
				try {
					Integer.parseInt(PointsDist.getString());
					if (Integer.parseInt(LevelPoints.getString()) < 1)
						return;
				} catch (NumberFormatException e) {
					return;
				}
				pLeague[iCurLeague].pLevels[iCurLvl].nPoints = (short)Integer.parseInt(LevelPoints.getString());
				pLeague[iCurLeague].pLevels[iCurLvl].pPoints = null;
				pLeague[iCurLeague].pLevels[iCurLvl].pPoints = new POINT2[pLeague[iCurLeague].pLevels[iCurLvl].nPoints];
				int distX = Integer.parseInt(PointsDist.getString());
				// Builds a flat row of points distX apart near zero: with defaults 30 and 40, x0
				// is -15 * 40 = -600, points run from -600 to 560 at y 0, the start is (-580, 15)
				// and the end (580, 0).
				int x0 = -(pLeague[iCurLeague].pLevels[iCurLvl].nPoints / 2) * distX;
				for(int k = 0; k < pLeague[iCurLeague].pLevels[iCurLvl].nPoints; k++)
				{
					pLeague[iCurLeague].pLevels[iCurLvl].pPoints[k] = new POINT2();
					pLeague[iCurLeague].pLevels[iCurLvl].pPoints[k].x = x0 + k * distX;
					pLeague[iCurLeague].pLevels[iCurLvl].pPoints[k].y = 0;
				}
				pLeague[iCurLeague].pLevels[iCurLvl].x0 = x0 + 20;
				pLeague[iCurLeague].pLevels[iCurLvl].y0 = 15;
				pLeague[iCurLeague].pLevels[iCurLvl].EndX = -x0 - 20;
				pLeague[iCurLeague].pLevels[iCurLvl].EndY = 0;
				mDisplay.setCurrent(mCanvas);
				bLoading = false;
			    }

	    	}	    		    
	    
	    
	    //Editor
		private Command CMD_SAVE = new Command("Save", Command.SCREEN, 1);
		private Command CMD_PLAYLEVEL = new Command("Play", Command.SCREEN, 1);
		private Command CMD_LOADORIGINAL = new Command("Load original", Command.SCREEN, 1);
		private Command CMD_LEVELNAME = new Command("Level name", Command.SCREEN, 1);
		private Command CMD_CREATELEVEL = new Command("Create flat level", Command.SCREEN, 1);
		private Command CMD_GOTOSTART = new Command("Go to level beginning", Command.SCREEN, 1);
		private Command CMD_NEXTLEAGUE = new Command("Next league", Command.SCREEN, 1);
		
		/**
		 * Set false when play is chosen and true when editing is chosen.
		 */
		public boolean bShow = true;
		
		volatile boolean bEditInit = false;
		
		boolean bLoading = true;
		
		MyCanvas mCanvas;

		Form fEdit;
		Form fLevelName;

		TextField NameField;
		StringItem NameOK = new StringItem("OK", "", Item.BUTTON);
		Command CMD_NAMEOK = new Command("OK", Command.ITEM, 1);

		Form fCreateLevel;

		TextField LevelPoints;
		TextField PointsDist;
		StringItem LevelOK = new StringItem("OK", "", Item.BUTTON);
		Command CMD_LEVELOK = new Command("OK", Command.ITEM, 1);

		byte[] fFile;

		/**
		 * Always three leagues; LoadFile replaces every entry.
		 */
		MyLeague pLeague[] = new MyLeague[3];
		
		int iCurLeague = 0;
		int iCurLvl = 0;

		int nSize;
		/**
		 * Shared read/write cursor into whichever byte array the helpers are given.
		 */
		int nPosition = 0;
	
	/**
	 * Handles the canvas menu; commands act on the level chosen by iCurLeague and iCurLvl.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == CMD_SAVE) {
	        SaveFile();
		    }
		else
		if (command == CMD_PLAYLEVEL) {
	        bPlay = true;
	        bShow = false;
	        bEdit = false;
		    }
		else
		if (command == CMD_LOADORIGINAL) {
			// Reloads every league from the bundled resource, discarding unsaved edits in pLeague;
			// an existing stored record is left as is.
			bLoading = true;
			LoadFile(true);
	        bLoading = false;
		    }
		else
		if (command == CMD_LEVELNAME) {
			bLoading = true;
			fLevelName = new Form("Level name");
			// The field allows up to 20 characters; the name changes only when its OK button fires
			// CMD_NAMEOK.
			NameField = new TextField("Name: ", pLeague[iCurLeague].pLevels[iCurLvl].Name, 20, TextField.ANY);
			fLevelName.append(NameField);
			fLevelName.append(NameOK);
			NameOK.setItemCommandListener(this);
			NameOK.setDefaultCommand(CMD_NAMEOK);
			mDisplay.setCurrent(fLevelName);
		    }
		else
		if (command == CMD_CREATELEVEL) {
			bLoading = true;
			fCreateLevel = new Form("Create level");
			// Numeric fields of up to 3 digits, defaulting to 30 points 40 units apart; they are
			// checked when CMD_LEVELOK fires.
			LevelPoints = new TextField("Points count: ", Integer.toString(30), 3, TextField.NUMERIC);
			PointsDist = new TextField("Distantion: ", Integer.toString(40), 3, TextField.NUMERIC);
			fCreateLevel.append(LevelPoints);
			fCreateLevel.append(PointsDist);
			fCreateLevel.append(LevelOK);
			LevelOK.setItemCommandListener(this);
			LevelOK.setDefaultCommand(CMD_LEVELOK);
			mDisplay.setCurrent(fCreateLevel);
	        bLoading = false;
		    }
		else
		if (command == CMD_GOTOSTART) {
	        // Centres the view on the level start, scaled by Zoom / 100: with Zoom 100, width 240
	        // and x0 40, cX is 120 - 40 = 80; the y term is added where x is subtracted.
	        mCanvas.cX = mCanvas.w / 2 - mCanvas.Zoom * pLeague[iCurLeague].pLevels[iCurLvl].x0 / 100;
	        mCanvas.cY = mCanvas.h / 2 + mCanvas.Zoom * pLeague[iCurLeague].pLevels[iCurLvl].y0 / 100;
	    	}
		else
		if (command == CMD_NEXTLEAGUE) {
		    // Cycles through leagues 0, 1, 2 and back to 0.
		    iCurLeague++;
		    if(iCurLeague > 2) iCurLeague = 0;
		    }
	}	
	
	/**
	 * Polls the flags set by the command callbacks, spinning without sleeping until bRun goes
	 * false.
	 */
	public void run()
	{
		while(bRun)
		{			
		    if(bInit)
		    {
		    	fEdit = new Form("Edit");

		        mDisplay.setCurrent(fEdit);
		        
		        // Both buttons report through commandAction(Command, Item) on this object.
		        mPlay.setDefaultCommand(CMD_PLAY);
		        mEdit.setDefaultCommand(CMD_EDIT);
		        
		        mPlay.setItemCommandListener(this);
		        mEdit.setItemCommandListener(this);

		        fEdit.append("Select mode");
		        fEdit.append(mPlay);
		        fEdit.append(mEdit);		        
			    
		        bInit = false;
		    }
		    
		    if(bPlay)
		    {
		    	// Runs the game on this worker thread, so the loop does nothing else until it
		    	// returns.
		    	mMicro.run();
		    	// the game has ended and destroyApp has run
		    	bRun = false;
		    }
		    if(bEdit)
		    {
		    	// Each Edit press sets bEditInit and it is cleared below, so loading and canvas
		    	// setup run once per press.
		    	if(bEditInit)
		    	{
		    		// Prefers the stored copy; the resource is read only when no store exists yet.
		    		LoadFile(false);
		    		
					mCanvas = new MyCanvas();
					mCanvas.mRemix = this;

					mDisplay.setCurrent(mCanvas);
					mCanvas.setFullScreenMode(true);
					
					mCanvas.addCommand(CMD_SAVE);
					mCanvas.addCommand(CMD_PLAYLEVEL);		            
					mCanvas.addCommand(CMD_LOADORIGINAL);
					mCanvas.addCommand(CMD_LEVELNAME);
					mCanvas.addCommand(CMD_CREATELEVEL);
					mCanvas.addCommand(CMD_GOTOSTART);
					mCanvas.addCommand(CMD_NEXTLEAGUE);
			    	// Menu commands reach commandAction(Command, Displayable).
			    	mCanvas.setCommandListener(this);
			    	bEditInit = false;
			    	bLoading = false;
		    	}    	
		    }
		}		
	}
}
