/**
 * Holds one player's ten values, eighteen counters, name and tag; copyFrom copies another's
 * entries into this object's own arrays.
 */
public class PlayerData {
   int[]  values = new int[10];
   int[]  counters = new int[18];
   String nameText;
   String tag;

   final void copyFrom(PlayerData source) {
      for(int i = 0; i < 10; ++i) {
         this.values[i] = source.values[i];
      }

      for(int i = 0; i < this.counters.length; ++i) {
         this.counters[i] = source.counters[i];
      }

      this.nameText = source.nameText;
      this.tag = source.tag;
   }
}
