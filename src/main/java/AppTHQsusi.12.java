import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
   protected static javax.microedition.lcdui.Graphics screenGraphics; //graphics buffer
   protected static int time;
   private static int currentIndex;
   private static int pageIndex;
   private static int cellWidthStd;
   private static int cellHeightStd;
   private static int colIndex;
   private static boolean isScrolling;
   private static boolean showHud;
   private static byte[] cellTypes;
   private static byte[] cellFlags;
   private static int[] hitCounts;
   static int[] cellScores;
   private static boolean[] slotActive;
   private static int[] itemRows;
   private static int[] itemKinds; // index same as itemRows
   private static int activeCount;
   private static boolean dirty2;
   private static ElapsedTimer timer;

static final void removeSlot(int id)
  {
    // activeCount counts only cells whose type is 30 or above.
    if (cellTypes[id] >= 30)
      activeCount -= 1;
    if (isScrolling)
    {
      boolean bool = false;
      switch (cellTypes[id])
      {
      case 3: 
      case 31: 
        bool = true;
      }
      // While scrolling, removing any type other than 3 or 31 sets dirty2.
      if (bool == false) {
        dirty2 = true;
      }
    }
    cellTypes[id] = -1;
    if (showHud)
    {
      int[] arrayOfInt1 = itemRows;
      int i3 = id;
      // Only the first itemRows entry for this cell is cleared, back to the values resetSlots
      // uses.
      for (int i4 = 0; i4 < 75; i4++) {
        if (arrayOfInt1[i4] == i3)
        {
          arrayOfInt1[i4] = -1;
          itemKinds[i4] = 999999;
          break;
        }
      }
    }
  }
  
  private static void removeMarkedSlots(int paramInt)
  {
    for (int i = 0; i < 75; i++) {
      if (cellTypes[i] == 2) {
        removeSlot(i);
      }
    }
  }
  
  private static void resetSlots()
  {
    for (int i = 0; i < 75; i++)
    {
      itemKinds[i] = 999999;
      itemRows[i] = -1;
    }
  }
  
  private static void updateSlots(byte paramByte)
  {
    int i = 0;
    Graphics localGraphics = screenGraphics;
    int j = timer.getElapsed();
    for (int k = 0; k < 75; k++)
    {
      if (showHud)
      {
        // In HUD mode itemRows gives the draw order, and the first -1 ends the pass.
        if ((i = itemRows[k]) == -1) {
          break;
        }
      }
      else
      {
        i = k;
      }
      if (cellTypes[i] != -1) {
        if (cellFlags[i] == paramByte) {
          // While scrolling, only cells marked in slotActive are drawn.
          if ((isScrolling) && (slotActive[i]) || (!isScrolling))
          {
            int m = i;
            // animation length per cell type; -1 means the cell is drawn without a timed animation
            int n;
            durationFound:
            {
              // Types of 30 or above not listed here fall through to the next switch and end with
              // -1; type 31 takes its duration from cellScores.
              if (cellTypes[m] >= 30)
                switch (cellTypes[m])
                {
                case 65: 
                case 67: 
                  n = 1400; break durationFound;
                
                case 66: 
                  n = 2000; break durationFound;
                
                case 68: 
                  n = 400; break durationFound;
                
                case 69: 
                  n = 1500; break durationFound;
                
                case 70: 
                  n = 500; break durationFound;
                
                case 31: 
                  n = cellScores[m]; break durationFound;
                }
              switch (cellTypes[m])
              {
              case 3:  n = 1600; break;
              default:  n = -1;
              }
            }
            if (n != -1)
            {
              // Subtraction binds tighter than the shift, so this is (elapsed - start) * 1024;
              // dividing by n gives progress on a 0..1023 scale, e.g. 700 ms into a 1400 ms
              // animation gives 512.
              int i1 = j - hitCounts[i] << 10;
              int i2;
              // Progress outside 0..1023, whether finished or started in the future, removes the
              // cell instead of drawing it.
              if (((i2 = i1 / n) < 1024) && (i2 >= 0))
              {
               drawSprite(localGraphics, i, i2);
              }
              else
              {
                removeSlot(i);
              }
            }
            else
            {
              drawSprite(localGraphics, i, 0);
            }
          }
        }
      }
    }
  }
  
}
