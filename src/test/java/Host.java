import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts KKM as MicroEmulator's headless host does, on a 96x65 screen with the record stores in
 * memory, and then drives the ticks by hand as GameTickTask does.
 */
class Host {
   final KKM game;

   Host() throws Exception {
      this(null);
   }

   /** Starts KKM after running setup, which may fill the record stores as an earlier run left them. */
   Host(Runnable setup) throws Exception {
      // The display component draws nowhere, and resources come from KKM's own classpath, so the
      // game runs without a window.
      EmulatorContext context = new EmulatorContext() {
         private DisplayComponent displayComponent = new NoUiDisplayComponent();
         private InputMethod inputMethod = new J2SEInputMethod();
         private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return displayComponent;
         }

         public InputMethod getDeviceInputMethod() {
            return inputMethod;
         }

         public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
         }

         public FontManager getDeviceFontManager() {
            return fontManager;
         }

         // Names resolve as Class.getResourceAsStream does. A leading slash starts at the
         // classpath root; any other name is relative to KKM's package.
         public InputStream getResourceAsStream(String name) {
            return KKM.class.getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      Common emulator = new Common(context);
      // "--rms memory" keeps every record store in memory, so each Host starts from empty stores
      // unless setup fills them.
      emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "kkm/device.xml")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
      MIDletContext midlet = new MIDletContext();
      // The MIDlet context is set before setup runs, so the stores setup opens are the ones KKM
      // later reads.
      MIDletBridge.setThreadMIDletContext(midlet);
      if (setup != null) {
         setup.run();
      }
      // This snapshot lets the timer thread that startApp starts be told apart from threads that
      // already ran.
      Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
      game = new KKM();
      // The ticks are driven by hand: the timer that startApp schedules last is stopped at once,
      // and a tick it had already begun is let through before the first tick of the test.
      Thread timer = null;
      synchronized (game) {
         midlet.getMIDletAccess().startApp();
         for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")
                  && (timer == null || thread.getId() > timer.getId())) {
               timer = thread;
            }
         }
         game.timer.cancel();
      }
      // startApp must have started a "Timer-" thread, or timer is null here. Joining ends any tick
      // that thread was running before the test ticks by hand.
      timer.join();
   }

   void tick(int count) {
      for (int i = 0; i < count; i++) {
         game.updateGame();
      }
   }

   /** Taps a key between two ticks, as the host hands it to GameCanvas, and runs the tick. */
   void press(int keyCode) {
      // The key is released before the tick runs. A key that is only read while it is held, as
      // star is by paint, is missed this way.
      game.gameCanvas.keyPressed(keyCode);
      game.gameCanvas.keyReleased(keyCode);
      game.updateGame();
   }

   /** The screen on display, once the host has shown what KKM set current. */
   Displayable screen() throws InterruptedException {
      CountDownLatch shown = new CountDownLatch(1);
      // callSerially runs after the screen changes already queued, so once it counts down,
      // getCurrent shows the screen KKM set.
      game.display.callSerially(shown::countDown);
      shown.await();
      return game.display.getCurrent();
   }

   /** Chooses an entry of the list on screen, as the host's select command does. */
   void select(int index) throws InterruptedException {
      List list = (List) screen();
      list.setSelectedIndex(index, true);
      // setSelectedIndex fires no command, so the select command is handed to KKM directly.
      game.commandAction(List.SELECT_COMMAND, list);
   }

   /** Ticks until the move under way and any fall after it have ended, so that a tap is taken,
    * or until the level has ended. */
   void settle() {
      int ticks = 0;
      do {
         game.updateGame();
      } while ((game.animLength != 0 || game.nextAction != 0) && game.endState == 0 && ++ticks < 400);
   }

   /** Plays taps as a player does, each once the last move has ended; "wN" waits N ticks. */
   void play(String moves) {
      for (String move : moves.trim().split(" +")) {
         if (move.startsWith("w")) {
            tick(Integer.parseInt(move.substring(1)));
         } else {
            settle();
            // The key code is the character's code, so '2' gives 50, which is Canvas.KEY_NUM2.
            press(move.charAt(0));
         }
      }
   }

   /** Ticks until the game reaches the given play state (KKM.subState), at most limit ticks. */
   void tickTo(int subState, int limit) {
      for (int i = 0; i < limit && game.subState != subState; i++) {
         game.updateGame();
      }
   }

   /** The board's cell at column x, layer y and row z. */
   static int cell(int x, int y, int z) {
      // x takes bits 0-3, z bits 4-7 and y the bits from 8 up, so cell(3, 0, 1) is index 19; x and
      // z must lie in 0..15.
      return KKM.gridCells[x + (z << 4) + (y << 8)];
   }

   /** A new KKM, past its splash, the new game's intro, the map and level 1's intro into play. */
   static Host inPlay() throws Exception {
      Host host = new Host();
      // 30 ticks take the splash to the main menu.
      host.tick(30);
      host.select(0);
      host.press('5');
      host.press('5');
      host.press('5');
      return host;
   }
}
