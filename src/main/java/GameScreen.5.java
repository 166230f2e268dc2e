import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {

	public static byte[] itemOrder;
	public static boolean[] flags = new boolean[56];
	public static Graphics graphics;
	public static int frameCount = 0;
	public static long tick;
	public static int nextScreen = -1;
	public static int returnState;
	public static int levelNo;
	public static int level;
	public static Random random;
	public static boolean fastMode;
	public static int bannerTimer;
	public static int clipY;
	public static Sprite bgSprite;
	public static Sprite fgSprite;
	public static int textAlign = 0;
	public static Image titleImage;
	public static Image background;
	public static Image[] imgBtnArrowsFull = new Image[2];
	public static Image[] imgBtnArrows = new Image[3];
	public static int currentLevel = -1;
	public static long saveTime = 0L;
	public static byte phase = 0;
	public static byte currentTrack = (byte) -1;
	public static byte[] keyStates = new byte[19];
	public static String message;
	public static int heroCount;
	public static int pendingAction = -1;
	public static short[] levelData;
	public static byte[][] levelData2;
	public static byte[][] codeTable;
	public static byte[] bufferA;
	public static byte selectedSlot = (byte) -1;
	public static int currentSlot = -1;
	public static int gameState = 0;
	public static boolean refreshMenu;
	public static byte stage;
	public static int[] counters = new int[5];
	public static Image backBuffer2;
	public static int pageIndex2;
	public static byte currentIcon;
	public static int backgroundColor;
	public static byte[] bufB;
	public static byte[] bufJ;
	public static byte[] clipData;
	public static byte[] keyBuf;
	public static short cacheFlags;
	public static short[] paletteData;
	public static int columnCount;
	public static int counter;
	public static byte[] ranks;
	public static byte[] colTable;
	public static byte[] columnMap;
	public static byte[] mapAux;
	public static short[] blockX;
	public static short[] blockY;
	public static short[] hitY;
	public static short[] hitX;
	public static int mapWidth;
	public static int currentBlock;
	public static int score;
	public static int blinkTimer;
	public static int bestStreak = 0;
	public static int[] flagBuf;
	public static short[] cellState;
	public static int anchorX;
	public static int entryCount;
	public static short[] frameShorts;
	public static int animFrameCount;
	public static short[][] animFrames;
	public static short[] animTable;
	public static int pageIndex = -1;
	public static int ammoCount;
	public static int iconCount;
	public static int cellIndex;
	public static int lastSelection;
	public static byte bounceFrames;
	public static Sprite cardView;
	public static int fontW;
	public static Actor camera;
	public static int lastMouseX = -1;
	public static final byte[] jumpHeights = new byte[]{(byte)5, (byte)8, (byte)4, (byte)6, (byte)10, (byte)14};
	public static int screenMode;
	public static int armedWeapon;
	public static int animFrame;
	public static String[] labelsList;
	public static int menuItemCount;
	public static int bestTime;
	public static int currentMode;
	public static byte cmdPhase;
	public static byte[] dataPad;
	public static byte[] dirTable;
	public static int[] lineNeeds;
	public static int lastEvt;
	public static int lastSel;
	public static int charIdx;
	public static short[][] chunks;
	public static byte[] bytesM;
	public static byte[] bytesN;
	public static byte busy;
	public static byte pendingStop;

	public static void updateInput()
	{
		if (pendingAction != -1)
		{
			return;
		}

		if (busy != 0)
		{
			return;
		}

		if (screenMode == 65536)
		{
			return;
		}
		
		if ((keyStates[17] == 3) && (gameState != 5) && (nextScreen != 5) && (screenMode != 1))
		{
			setScreen(1, 16L);
		}

		if ((screenMode & 0x1001) == 0)
		{
			if(!flags[27])
			{
				boolean bool = ((screenMode & 8224) != 0) && (camera.speed != 0);
				if ((keyStates[5] == 1) || (keyStates[16] == 1) )
				{
					if (bool)
					{
						startJump();
					}
					else
					{
						if (canOpenMenu())
						{
							tryTarget();
						}
						else
						{
							if (128 == screenMode)
							{
								updateScrolling();
							}
						}
					}
				}
				else if (bool && ((keyStates[5] == 2) || 
						(keyStates[16] == 2) ) 
					&& ((screenMode & 32) != 0))
				{
					startJump();
				}
			}
	
			if ((keyStates[5] == 3) || (keyStates[16] == 3) )
			{
				updateScrolling();
			}
	
			if (((screenMode & 32) != 0) && ((keyStates[6] == 1) || (keyStates[6] == 2) || (keyStates[14] == 1) || (keyStates[14] == 2) ))
			{
				handleKeyAction(1);
			}

			moveCursor( getStatus(), true);
			
			// holding the key for 60 frames triggers the long-press action
			if(((keyStates[4] == 2) || (keyStates[13] == 2))&& ((screenMode & 2080) != 0) && (camera.speed > 0))
			{
				// -1 means no hold is being timed, so the first held frame records the start
				// frame.
				if (currentLevel == -1)
				{
					currentLevel = frameCount;
				}
				else
				{
					if(frameCount - currentLevel >= 60)
					{
						handleKeyAction(-1);
					}
				}
			}

			if( armedWeapon != 5 )
			{
				
				if( keyStates[3] == 1 )
				{
					// Bouncing blocks the action only during frames 0 to 3.
					if (((screenMode & 526) != 0) && ((bounceFrames == -1) ||
								(bounceFrames >= 4)))
					{
						pushAction( (byte) 12, 3 );
					}
					else
					{
						handleInput(1024);
					}
				}
				
				if ( (keyStates[4] == 1) || (keyStates[13] == 1) )
				{
					if (((screenMode & 526) != 0) && ((bounceFrames == -1) ||
								(bounceFrames >= 4)))
					{
						pushAction( (byte) 6, 4 );
					} else {
						handleInput(2048);
						currentLevel = -1;
					}
				}
			}

			if ( (keyStates[4] == 2) || (keyStates[13] == 2) )
			{
				pushAction( (byte) 7, 4 );
			}

			if ( (keyStates[1] == 1) )
			{
				if( ( screenMode & 526 ) == 0 )
				{
					updateSelection( 2 );
				}
				else {
					pushAction( (byte) 5, 1 );
				}
			}
			
			applyBonus(6, 3);
			applyBonus(14, 3);
			applyBonus(9, 11);
			applyBonus(7, 10);
		}
	}

	public static void drawMenuList(String title, String subtitle, int x, int y,
		String[] data, int count, int i, int w, int h, int type)
	{
		int count2 = count;
		int first = 0;

		if(lastEvt == 0 && lastSel == -1 )
		{
			lastSel = count - 1;
		}

		// at most 7 entries are shown; scroll so the selection stays visible
		if (count > 7)
		{
			count2 = 7;

			// The window always restarts at 0, so a selection of 7 or more gives first = i - 6 and
			// keeps it on the last row, e.g. i = 10 shows rows 4 to 10.
			if (i < count2)
			{
				first = 0;
			} else
			if (i + first >= count2)
			{
				first = (i + first + 1) - count2;
			}

			if (i != count - 1)
			{
				if (flags[2])
				{
					graphics.drawImage(imgBtnArrows[2], 120, 111, 20);
				}
				else
				{
					graphics.setClip(120, 111, 7, 7 );
					graphics.drawImage(backBuffer2, 0, 0, 0);
				}
			}
		}

		// When the window moves, the background is redrawn and the dirty range is reset to cover
		// the whole list.
		if(charIdx != first)
		{
			lastEvt = 0;
			lastSel = count - 1;
			resetClip();
			graphics.drawImage(backBuffer2, 0, 0, 20);
			charIdx = first;
		}

		if (title != null)
		{
			drawText(0xffffff, title.toUpperCase(), 128, 10, 4);
		}

		if (count <= 0)
		{
			return;
		}

		drawLabels(type);
		
		for(int j = first; j < first + count2; j++)
		{
			int cur = h + (j - first) * 10;
			if (j == i && cmdPhase != 1)
			{
				// The cursor animates through 4 frames.
				cardView.drawFrame(46, (int)(tick % 4) , 10, cur + 5, false);
			}
			// Only rows from lastEvt to lastSel and the selected row are repainted. handleMenuKeys
			// sets that range to the old and new selection.
			if( j >= lastEvt && j <= lastSel || j == i )
			{
				graphics.setColor(0xffffff);
				textAlign = 0;
				if(data[j].charAt(0) == '_')
				{
					graphics.setColor( 0x979797 );
					textAlign = 3;
				}
				if( j == i && flags[2] )
				{
					// highlight
					graphics.setColor(0xff0000);
					textAlign = 1;
				}
				int nbCharsToIgnore = 0;
				// In these modes the first character is the mark from getItemMark and is not
				// drawn.
				if( 22 == gameState || 3 == currentMode )
				{
					nbCharsToIgnore = 1;
				}
				drawText(0xffffffff, data[j].substring(nbCharsToIgnore), w, cur, 4);
			}
		}
	}

	public static void drawMenuScreen()
	{
		if (refreshMenu)
		{
			fillMenu2();

			fillScreen(0);
			drawFrame2(true, true);

			refreshMenu = false;

			resetClip();
			
			graphics.drawImage(backBuffer2, 0, 0, 20);
			lastEvt = 0;
			lastSel = -1;
		}

		if (GameScreen.cmdPhase != 1)
		{
			graphics.setClip(0, 0, 30, 160);
			graphics.drawImage(GameScreen.backBuffer2, 0, 0, 20);
		}

		int offset = 0;
		int img = 0;

		if( currentMode == 5 )
		{
			img = 3;
		}
		else
		{
			img = 3;
		}

		drawMenuList(GameScreen.getString(GameScreen.cmdPhase), null, 0, 0, labelsList,
				menuItemCount, bestTime, 128, 40, img);
	}

	public static void openScreen(int screen)
	{
		// -1 keeps the pending screen. The selection always resets to the first item.
		if (screen != -1)
		{
			nextScreen = screen;
		}

		bestTime = 0;
	}

	public static void handleMenuKeys()
	{
		int nFirstItem = 0;
		if (gameState == 8)
		{
			nFirstItem = 1;
		}

		if ( keyStates[18] == 3 )
		{
			if (currentMode != 5)
			{
				if (gameState == 24)
				{
					GameScreen.openScreen(8);
				}
				else
				{
					if (returnState == 3)
					{
						setScreen(8, 0L);
					}

					GameScreen.openScreen(returnState);
				}

				return;
			}
			else
			{
				// Going back from mode 5 acts the same as choosing its second item.
				if ((GameScreen.returnState == 1) && (levelNo != 1))
				{
					nextScreen = 8;
				}
				else {
					GameScreen.openScreen( - 1);
					GameScreen.currentMode = GameScreen.levelNo;

					refreshMenu = true;

					levelNo = -1;
				}
			}
		}
		
		if( (keyStates[2] == 3) || (keyStates[12] == 3) )
		{
			lastSel = bestTime;
			if (bestTime > 0)
			{
				bestTime--;
			}
			lastEvt = bestTime;
		}
		
		if( (keyStates[8] == 3) || (keyStates[15] == 3) )
		{
			lastEvt = bestTime;
			if (bestTime < menuItemCount - 1)
			{
				bestTime++;
				lastSel = bestTime;
			}
			else {
				// Wrapping from the last item to 0 sets lastSel to 6, so all 7 visible rows
				// repaint. Moving up stops at 0 and does not wrap.
				lastEvt = 0;
				bestTime = 0;
				lastSel = 6;
			}
		}

		if( (keyStates[5] == 3) || (keyStates[16] == 3) || (keyStates[17] == 3) )
		{
			GameScreen.playSound( 4 );
			
			refreshMenu = true;
			level = currentMode;
			
			if (currentMode == 2)
			{
				// Item 4 is the final label added after the four options. It opens confirmation
				// mode 5 with returnState 21, and confirming there calls resetProgress.
				if(bestTime == 4)
				{
					levelNo = currentMode;
					currentMode = 5;
					returnState = 21;
					return;
				}
				else
				{
					// Cycles the option modulo its count, e.g. a count of 3 gives 0, 1, 2, 0.
					dataPad[bestTime]++;
					dataPad[bestTime] %= dirTable[bestTime];
					
					if (bestTime == 1)
					{
						vibrate((byte) 0);
					}
				}
			}
			else if (currentMode == 3)
			{
				if (labelsList[bestTime].charAt(0) == '_')
				{
					return;
				}

				currentSlot = itemOrder[bestTime];

				if (currentSlot < 100)
				{
					selectedSlot = 0;
				}
				else
				{
					selectedSlot = 1;
				}

				nextScreen = 9;
				flags[10] = true;
				openScreen(-1);
			}
			else if (currentMode == 4)
			{
				if (bestTime == 1)
				{
					openScreen(9);
				}
				else if (bestTime == 2)
				{
					openScreen(8);
				}
				else {
					currentMode = 3;
					openScreen( - 1);

				}
			}
			else if( currentMode == 5 )
			{
				if( bestTime == 0 )
				{
					if( returnState == 21 )
					{
						resetProgress(false);
						openScreen(8);
					}
					else
					{
						openScreen(returnState);
					}
				}
				else
				{
					if ( ( returnState == 1 ) && ( levelNo != 1 ) )
					{
						nextScreen = 8;
					}
					else {
						GameScreen.openScreen( - 1);
						GameScreen.currentMode =  levelNo;
	
						refreshMenu = true;
						levelNo = -1;
					}
				}
			}
			else if (currentMode == 6)
			{

				if (bestTime == 0)
				{
					nextScreen = 9;
				}
				else if (bestTime == 1)
				{
					nextScreen = 8;
				}
			}
			else if (currentMode == 1)
			{
				if( bestTime == 0 )
				{
					setScreen(8, 0L);
					openScreen(returnState);

				}
				else if( bestTime == 1 )
				{
					returnState = 9;
					levelNo = currentMode;
					currentMode = 5;
				}
				else if( bestTime == 2 )
				{
					returnState = 8;
					levelNo = currentMode;
					currentMode = 5;
				}
				else if( bestTime == 5 )
				{
					GameScreen.openScreen(14);
					returnState = 3;
					lastSelection = 0;
				}
				else if( bestTime == 4 )
				{
					int index = 0;
					dataPad[index]++;
					dataPad[index] %= dirTable[ index ];
				
				}
				else if( bestTime == 3 )
				{
					try {
						int index = 1;
						dataPad[ index ] ++;
						// Vibration is an on/off toggle.
						dataPad[ index ] %= 2;
						vibrate((byte) 0);
						System.out.println("_gameOptionsState for VIBRATE in menuKeys = " + dataPad[ bestTime ] );
					} catch (Exception e) {
						System.out.println("Eroare: " + e.toString() );
					}
				}
				else if( bestTime == 6 )
				{
					returnState = 1;
					levelNo = currentMode;
					currentMode = 5;
				}
			}
			
			return;
		}

	}

	public static void fillMenu2()
	{
		if( currentMode == 5 )
		{
			cmdPhase = 6;
			bestTime = 1;
			menuItemCount = 2;
			labelsList[0] = getString(7);
			labelsList[1] = getString(8);
		}
		else if( currentMode == 1 )
		{
			if( currentMode != level )
			{
				bestTime = 0;
			}

			cmdPhase = 3;
			
			returnState = 3;
			menuItemCount = 7;
			
			System.out.println("_nbMenuItems in fillMenu() = " + menuItemCount );
			labelsList[0] = getString(13);
			labelsList[1] = getString(21);
			labelsList[2] = getString(19);
			labelsList[3] = new StringBuffer( String.valueOf( getString(10)) ).append(" ").append( getString(14+dataPad[1])).toString();
			labelsList[4] = new StringBuffer( String.valueOf( getString(9)) ).append(" ").append( getString(14+ dataPad[0] ) ).toString();
			labelsList[5] = getString(20);
			labelsList[6] = getString(5);
		}
		else if (currentMode == 3)
		{
			bestTime = 0;
			
			cmdPhase = 1;
			returnState = 8;

			menuItemCount = 18;
			for (int i = 0; i < 18; i++)
			{
				int idx = findIndexByCode( itemOrder[i] );
				labelsList[i] = new StringBuffer(String.valueOf(getItemMark(idx))).append(i + 1).append(": ").append(getString(readShort(codeTable[idx], 3))).toString();
			}
		}
		else if (currentMode == 4)
		{
			bestTime = 0;

			cmdPhase = 1;
			returnState = 8;
			menuItemCount = 2;
			labelsList[0] = getString(22);
			labelsList[1] = getString(21);
		} else if( currentMode == 2 )
		{
			if (currentMode != level)
			{
				bestTime = 0;
			}
			
			returnState = 8;
			cmdPhase = 3;

			menuItemCount = 0;
			for(int i = 9; i <= 12; i++ )
			{
				labelsList[menuItemCount] = String.valueOf( getString(i) ).concat(" ");
				byte optionValue = dataPad[menuItemCount];
				if( i == 2 )
				{
					clearSaveData();
				}
				else
				{
					labelsList[menuItemCount] = String.valueOf( labelsList[menuItemCount] )
						.concat( String.valueOf( getString( lineNeeds[menuItemCount]+ optionValue )  ) );
				}
				menuItemCount++;
			}
			
			labelsList[ menuItemCount++ ] = getString(2);
		}
		else if (currentMode == 6)
		{
			bestTime = 0;
			
			cmdPhase = 0;
			menuItemCount = 2;
			labelsList[0] = getString(21);
			labelsList[1] = getString(19);
			returnState = 8;
		}
	}
	
	public static String getItemMark(int itemIndex)
	{
		// "_" rows are drawn grey and cannot be chosen in mode 3.
		String mark = "_";
		if (itemIndex < 0)
		{
			return mark;
		}
		
		// bufferA holds three columns of 18 entries, so column c of item n is at n + c * 18.
		// flags[11] forces the mark.
		for (int i = 0; i < 3; i++)
		{
			if( flags[11] || bufferA[itemIndex + i * 18] != 0)
			{
				mark = "+";
				break;
			}
		}

		return mark;
	}
	
	/**
	 * The first rectangle is given as x, y, width, height and the second as left, top, right,
	 * bottom. Touching on the left or top edge counts as overlap, while touching on the right or
	 * bottom does not.
	 */
	public static boolean overlaps(int nX0, int nY0, int nX1, int nY1, int nX2, int nY2, int nX3, int nY3)
	{
		return (nX0 < nX3) && ((nX0 + nX1) >= nX2) && (nY0 < nY3) && ((nY0 + nY1) >= nY2);
	}

	/**
	 * The column is selected by dataPad[3].
	 */
	public static int getUnlockFlag(int slot)
	{
		byte col = dataPad[3];
		return bufferA[slot + col * 18];
	}
	
	public static void chooseItem()
	{
		if (gameState == 8)
		{
			int startItem = 0;
			if (dataPad[2] == 1)
			{
				byte slot = dataPad[3];

				// Unlocks the first three slots of the current column. The loop leaves startItem
				// at 3, so the search below skips the first three entries of itemOrder.
				for (startItem = 0; startItem < 3; startItem++)
				{
					if (getUnlockFlag(startItem) == 0)
					{
						bufferA[startItem + slot * 18] = 1;
					}
				}
			}
			
			int nbItems = 18;
			for (int i = startItem; i < nbItems; i++)
			{
				byte code = itemOrder[i];
				if (getUnlockFlag(findIndexByCode(code)) == 0)
				{
					currentSlot = code;
					
					byte page = 0;
					// Codes below 4 get page -1, codes below 100 page 0, and the rest page 1.
					if (currentSlot < 4)
					{
						if (1 == currentSlot)
						{
							nextScreen = 16;
							GameScreen.playSound(9);
						}
						page = -1;
					}
					else if (currentSlot < 100)
					{
						page = 0;
					} else
					{
						page = 1;
					}

					selectedSlot = page;
					return;
				}
			}
			
			// Every item is unlocked, so fall back to slot 1 on page 0.
			selectedSlot = 0;
			currentSlot = 1;
		}
		else
		{
			if (pendingStop == 0)
			{
				nextScreen = 9;
			}
			else if ((selectedSlot == -1) && (currentSlot == 3))
			{
				selectedSlot = 0;
				currentSlot = pageIndex;
			}
			else if (pageIndex == 100)
			{
				selectedSlot = 1;
				currentSlot = pageIndex;
			}
			else if (pageIndex == 255)
			{
				nextScreen = 17;
			}
			else
			{
				nextScreen = 9;

				// Crossing between codes below 100 and codes of 100 or more switches page and goes
				// through screen 16, with a different sound for each direction.
				if ((pageIndex < 100) && (currentSlot >= 100))
				{
					selectedSlot = 0;
					nextScreen = 16;
					playSound(9);
				}
				else
				{
					if ((pageIndex >= 100) && (currentSlot < 100))
					{
						selectedSlot = 1;
						nextScreen = 16;
						playSound(6);
					}
				}

				currentSlot = pageIndex;
			}
		}
	}

	/**
	 * Linear search on the first byte, and the first match wins. The key is compared with a signed
	 * byte, so only keys from -128 to 127 can match.
	 */
	public static byte[] findRow( int key, byte[][]table, int size )
	{
		for( int i = 0; i < size; ++i )
		{
			if( table[i][0] == key )
			{
				return table[i];
			}
		}
		return null;
	}
	
	public static void loadLevel(int levelCode)
	{
		// levelCode must match the first byte of one of the first 18 rows, because findRow returns
		// null when nothing matches.
		bytesM = findRow(levelCode, codeTable, 18);
		animTable[4] = readShort(bytesM, 3);
		int level = bytesM[1];

		// A negative level byte sets flags[12], and the absolute value is used to look up the
		// level row.
		if (level < 0)
		{
			flags[12] = true;
			level = -level;
		}
		else
		{
			flags[12] = false;
		}

		bytesN = findRow(level, levelData2, 11);
		counter = 0;
		columnCount = 0;
		blinkTimer = -1;
		score = -1;
		
		for (int i = 0; i < 256; i++)
		{
			flagBuf[i] = 0;
			cellState[i] = 0;
		}
		
		bestStreak = 0;
		ammoCount = -1;
		iconCount = -1;
		cellIndex = -1;
		entryCount = 0;
		
		int idx = loadEntries(1);
		int width = 230;
		// Counts and ids are read as unsigned, from 0 to 255.
		columnCount = bytesN[idx++] & 255;
		
		int i = 0;
		int j = 0;
		while (i < columnCount)
		{
			int idd = bytesN[ idx++ ] & 255;
			ranks[i] = (byte)idd;
			int indexStageH = findBestStep(idd, (byte)0);
			int indexStageB = findBestStep(idd, (byte)1);

			// width is a running x that starts at 230. Each block is placed at width minus its
			// first step, then width moves on by the difference between the two steps.
			blockX[i] = (short)(width - indexStageH);
			width = (int)(width + indexStageB - indexStageH);
			blockY[i] = (short)(j * 10);

			for (int col = 0; col < bufB[idd]; col++)
			{
				columnMap[ j++] = (byte) i;
			}

			i++;
		}

		// Ten units per column-map entry, scaled by 256, e.g. 30 entries give 76800.
		mapWidth = j * 256 * 10;

		// Pads the rest of columnMap with one index past the last block. j must not exceed 600
		// here, or the fill above overruns the array.
		while (j < 600)
		{
			columnMap[ j++ ] = (byte) i;
		}
		
		counter = bytesN[idx++] & 255;

		i = 0;
		int i5 = 0;
		while (i < counter)
		{
			int idd = bytesN[ idx++ ] & 255;
			byte indexStep = bytesN[ idx++ ];

			colTable[i] = (byte)idd;
			// E.g. keyBuf 5 and step 2 give 230 - 50 + 20 = 200.
			hitY[ i ] = (short)(230 - keyBuf[idd] * 10 + indexStep * 10);
			hitX[ i ] = (short)(i5 * 10);

			for (j = 0; j < clipData[idd]; j++)
			{
				mapAux[i5++] = (byte) i;
			}
			
			i++;
		}

		// Same padding for mapAux, using one index past the last hit entry.
		while (i5 < 600)
		{
			mapAux[i5++] = (byte) i;
		}

		// one packed row per jump height: tile offset in the high byte, tile bits in the low byte
		int rowLength = mapWidth / 2560 * 2;
		// mapWidth is j * 2560, so rowLength is 2 * j. Each column-map entry gets two cells: cell
		// >> 1 picks the entry and cell & 1 picks the half. With j = 30 there are 60 cells.
		for (int k = 0; k < 6; k++)
		{
			chunks[k] = new short[rowLength];
			byte height = jumpHeights[k];
			int tileX = 0;
			int cell = 0;
			while (cell < rowLength)
			{
				score = columnMap[cell >> 1] & 255;
				currentBlock = ranks[score];
				int spanStart = 0;
				int spanLimit = 320;
				int found = -1;
				short tile = 0;
				if (score != -1)
				{
					short startX = blockX[score];
					int pos = startX;
					int end = startX + bufJ[currentBlock] * 10;
					int half = cell & 1;
					if (tileX % 5 == 4)
					{
						int marker = 3;
					}
					for (; pos <= end; pos += 5 - pos % 5)
					{
						cacheFlags = 0;
						byte tileIndex = lookupTile( tileX, pos, 4 );
						if (tileIndex != -1)
						{
							int offset = pos - startX;
							// Each tile owns four palette entries. half selects bit 0 and the
							// position within a 10-unit column selects bit 1, e.g. tile 3, half 1,
							// pos 17 gives 12 + 3 = 15.
							int paletteIndex = (tileIndex & 255) * 4 + (half + pos % 10 / 5 * 2);
							cacheFlags = paletteData[paletteIndex];
							// Bits 6-9 of the palette entry (mask 960) hold a value from 0 to 15,
							// which must equal this row's jump height.
							if ((cacheFlags & 960) >> 6 == height)
							{
								tile = cacheFlags;
								found = pos;
								break;
							}
						}
					}
					found -= startX;
				}

				// A zero cell means no tile of this height was found in the block.
				if (found < 0)
				{
					chunks[k][cell] = 0;
				}
				else
				{
					// Packs the found offset into the high byte. The low byte takes tile bits 0-3
					// plus tile bits 10-13 moved down to bits 4-7. E.g. tile 0x0C05 and found 12
					// give 0x0C35.
					chunks[k][cell] = (short)(((found & 255) << 8) | (((tile & 15) | ((tile & 15360) >> 6)) & 255));
				}

				cell++;
				tileX += 5;
			}
		}

		pageIndex = bytesM[2] & 255;
		// Calls run from the innermost outward, and each call consumes the index returned by the
		// previous one.
		buildSpriteKeys(loadBounds(loadSprites(loadAnimFrames(5))));

		// Codes of 100 and above use the second icon and background, matching the page split in
		// chooseItem.
		if (levelCode >= 100)
		{
			currentIcon = 2;
			backgroundColor = 35298;
		}
		else {
			currentIcon = 1;
			backgroundColor = 7973101;
		}

		chainSprites();
	}

	public static short readShort(byte[] bytes, int idx)
	{
		int low = bytes[idx++] & 255;
		// Little-endian: the low byte comes first. Both bytes are masked with 255 so a negative
		// byte does not sign-extend, e.g. {0x34, 0x12} gives 0x1234.
		return (short)(((bytes[idx++] & 255) << 8) | low);
	}
}
