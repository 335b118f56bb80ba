/*
 * Command whose label may be empty: the constructor stores "." instead and getLabel maps it back
 * to "", so a "." label also reads as empty. It also carries an optional hint.
 */
import javax.microedition.lcdui.Command;

public final class LabeledCommand extends Command {
   public static int kindA;
   public static int kindB;
   public static int kindC;
   public static int kindD;
   public static int kindE;
   public static int kindF;
   public static int kindG;
   /**
    * Null when built through the three-argument constructor.
    */
   String hint;

   public LabeledCommand(String label, int commandType, int priority) {
      this(label, commandType, priority, (String)null);
   }

   // An empty label is replaced by "." and reported back as empty.
   public LabeledCommand(String label, int commandType, int priority, String hint) {
      super(label.length() > 0?label:".", commandType, priority);
      this.hint = hint;
   }

   public final String getLabel() {
      String label;
      return (label = super.getLabel()).equals(".")?"":label;
   }
}
