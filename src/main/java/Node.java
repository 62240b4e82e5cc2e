/**
 * Builds a tree of nodes from script data read through GameEngine, turns any such tree into a flat
 * byte array and back, and queries or edits it. build gives each level a fixed type code (3 for
 * the root, 0 for groups, 1 for entries, 2 for both frames and commands) and packs counts and read
 * fields into values. writeNode emits each node's header before its children, depth first, and
 * readNode consumes the same layout; the field width of each header comes from
 * PetRegistry.itemCategory of the node's type. readNodeHeader pre-sizes the children array with
 * null slots, so addChild fills them in read order.
 */
final class Node {

   /**
    * Set in build, addChild and readNode's attach step; read only in build, where a command's
    * parent is its frame and so gives that frame's key.
    */
   private Node parent;
   Node[] children;
   /**
    * In every method here childCount equals children.length, though slots may be null until
    * filled.
    */
   int childCount;
   int type;
   /**
    * values[0] is the field that maxValueOfType and removeChild compare, and values.length is
    * written into the serialized header.
    */
   int[] values;

   /**
    * The read calls must stay in exactly this order to stay aligned with the script entry opened
    * for id. Group values hold a short, the entry count, another short and the highest frame key.
    */
   static Node build(int id) {
      Node root = new Node();
      GameEngine.openScriptEntry(id);
      root.values = new int[1];
      root.childCount = GameEngine.readScriptInt();
      root.values[0] = root.childCount;
      root.children = new Node[root.childCount];
      root.type = 3;

      for(int groupIndex = 0; groupIndex < root.childCount; ++groupIndex) {
         Node group = new Node();
         group.parent = root;
         root.children[groupIndex] = group;
         group.values = new int[4];
         group.values[0] = GameEngine.readScriptShort();
         group.childCount = GameEngine.readScriptInt();
         group.values[2] = GameEngine.readScriptShort();
         group.type = 0;
         group.values[1] = group.childCount;
         group.children = new Node[group.childCount];
         // Highest frame key over all entries of this group; stays 0 when there are no frames or
         // all keys are negative.
         int maxKey = 0;

         for(int entryIndex = 0; entryIndex < group.childCount; ++entryIndex) {
            // Reset for each entry, so rates are only interpolated between type-41 commands of
            // frames in the same entry.
            Node previous = root;
            Node entry = new Node();
            group.children[entryIndex] = entry;
            entry.parent = group;
            entry.type = 1;
            int kind;
            int frameCount;
            // Only kind 3 carries fields and frames; any other kind leaves values null and the
            // entry childless, which fillChildInfo reports as 0 and -1.
            switch(kind = GameEngine.readScriptInt()) {
            case 3:
               entry.values = new int[4];
               entry.values[0] = kind;
               entry.values[1] = GameEngine.readScriptInt();
               entry.values[2] = GameEngine.readScriptShort();
               entry.values[3] = GameEngine.readScriptShort();
               // The fourth field doubles as the number of frames read next.
               frameCount = entry.values[3];
               break;
            default:
               frameCount = 0;
               break;
            }

            entry.childCount = frameCount;
            entry.children = new Node[entry.childCount];

            for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
               Node frame = new Node();
               // Frames and commands share type 2, so countOfType and maxValueOfType with 2 cover
               // both levels.
               frame.type = 2;
               frame.parent = entry;
               frame.values = new int[2];
               frame.values[0] = GameEngine.readScriptShort();
               frame.childCount = GameEngine.readScriptInt();
               frame.values[1] = frame.childCount;
               frame.children = new Node[frame.childCount];
               entry.children[frameIndex] = frame;
               if (frame.values[0] > maxKey) {
                  maxKey = frame.values[0];
               }

               for(int commandIndex = 0; commandIndex < frame.childCount; ++commandIndex) {
                  Node command = new Node();
                  command.type = 2;
                  command.parent = frame;
                  // Replaced per opcode below; an opcode with no case keeps this two-slot array
                  // with values[1] at 0.
                  command.values = new int[2];
                  int opcode = GameEngine.readScriptInt();
                  command.childCount = 0;
                  frame.children[commandIndex] = command;
                  command.values[1] = 0;
                  switch(opcode) {
                  case 41:
                     command.values = new int[5];
                     command.values[0] = opcode;
                     // The short cast sign-extends the read value, so coordinates may be negative.
                     command.values[1] = (short)GameEngine.readScriptShort();
                     command.values[2] = (short)GameEngine.readScriptShort();
                     command.values[3] = 0;
                     command.values[4] = 0;
                     // A rate is stored on the earlier command only when the frame keys differ,
                     // which also keeps span from being zero; a command in the same frame still
                     // becomes the new previous.
                     if (previous != root && command.parent.values[0] != previous.parent.values[0]) {
                        // Rounded per-key rate from the previous type-41 node to this one, 8-bit fixed point
                        int span = (command.parent.values[0] - previous.parent.values[0]) << 8;
                        int deltaX = (command.values[1] - previous.values[1]) << 8;
                        // Example: deltaX 10 over a key gap of 4 gives span 1024 and deltaX 2560;
                        // (2560 << 9) / 1024 = 1280, plus 1 is 1281, shifted right gives 640,
                        // which is 2.5 in 8-bit fixed point.
                        previous.values[3] = (int)(((long)deltaX << 8 << 1) / span + 1L) >> 1;
                        int deltaY = (command.values[2] - previous.values[2]) << 8;
                        previous.values[4] = (int)(((long)deltaY << 8 << 1) / span + 1L) >> 1;
                     }

                     previous = command;
                     break;
                  case 42:
                     command.values = new int[2];
                     command.values[1] = GameEngine.readScriptInt();
                     break;
                  case 43:
                     command.values = new int[2];
                     command.values[1] = GameEngine.readScriptChar();
                     break;
                  case 44:
                     command.values = new int[2];
                     command.values[1] = GameEngine.readScriptChar();
                     break;
                  case 105:
                     command.values = new int[2];
                     // Keeps only the low 8 bits, sign-extended.
                     command.values[1] = (byte)GameEngine.readScriptInt();
                     break;
                  case 106:
                     command.values = new int[3];
                     command.values[1] = (short)GameEngine.readScriptShort();
                     command.values[2] = (short)GameEngine.readScriptShort();
                     break;
                  default:
                     break;
                  }

                  // Set last because most cases replace the array allocated before the switch.
                  command.values[0] = opcode;
               }
            }
         }

         group.values[3] = maxKey;
      }

      return root;
   }

   /**
    * Row 0 gets the child's index and each grandchild gets one row; info needs at least childCount
    * + 1 rows of 7 columns, and columns not written keep their old contents. Column 2 copies the
    * grandchild's values[2] (0 when values is null) and column 3 is -1 for a grandchild with no
    * children, else 0.
    */
   public final void fillChildInfo(int[][] info, int index) {
      Node child = this.children[index];
      info[0][0] = 0;
      info[0][1] = index;

      for(int row = 1; row < child.childCount + 1; ++row) {
         info[row][0] = 0;
         info[row][1] = 0;
         info[row][2] = child.children[row - 1].values == null ? 0 : child.children[row - 1].values[2];
         if (child.children[row - 1].childCount == 0) {
            info[row][3] = -1;
         } else {
            info[row][3] = 0;
         }

         info[row][6] = 0;
      }

   }

   /**
    * Sizes and fills the table from the first child; a first child with 3 children yields a 4 by 9
    * table.
    */
   public final int[][] getInfo(int index) {
      Node first = this.children[0];
      int[][] info = new int[first.childCount + 1][9];
      this.fillChildInfo(info, 0);
      return info;
   }

   public static byte[] toBytes(Node node) {
      return node.writeNode(node, (byte[])null);
   }

   /**
    * position is a one-element array so the recursive readNode calls share and advance one cursor.
    */
   public static Node fromBytes(byte[] data) {
      Node reader = new Node();
      int[] position = new int[1];
      position[0] = 0;
      return reader.readNode(data, position);
   }

   /**
    * Builds the node at the cursor, moves the cursor past its header, then reads exactly
    * childCount nodes as its children, so the bytes must follow writeNode's order.
    */
   private Node readNode(byte[] data, int[] position) {
      Node node = readNodeHeader(data, position);
      int start = position[0];
      int width = 0;
      // The width must match the one writeNode chose: category 0 is 1 byte, 1 is 2, 2 is 4.
      switch(PetRegistry.itemCategory(node.type)) {
      case 0:
         width = 1;
         break;
      case 1:
         width = 2;
         break;
      case 2:
         width = 4;
         break;
      default:
         break;
      }

      // Skip the header: type byte, two count fields and the value fields
      position[0] = start + (1 + width * 2) + data[width + 1 + position[0]] * width;

      // The cursor moved by 1 + 2 * width plus the byte at the start of the length field times
      // width; with width 1 and 3 values that is 6 bytes, the size writeNode writes.
      for(int i = 0; i < node.childCount; ++i) {
         node.addChild(this.readNode(data, position));
      }

      return node;
   }

   /**
    * Returns prefix followed by this node's header and then the encoding of each non-null child,
    * allocating a new array on every call. Every field is narrowed to width, so larger numbers
    * lose their high bits.
    */
   private byte[] writeNode(Node node, byte[] prefix) {
      int width = 0;
      int encoding = PetRegistry.itemCategory(node.type);
      switch(encoding) {
      case 0:
         width = 1;
         break;
      case 1:
         width = 2;
         break;
      case 2:
         width = 4;
         break;
      default:
         break;
      }

      // Type byte plus childCount, length and each value at width bytes; width 2 with 3 values
      // gives 1 + 5 * 2 = 11 bytes.
      byte[] header = new byte[1 + (2 + node.values.length) * width];

      switch(encoding) {
      case 0:
         GameEngine.writeByte(header, 0, (byte)node.type);
         GameEngine.writeByte(header, 1, (byte)node.childCount);
         GameEngine.writeByte(header, 2, (byte)node.values.length);

         for(int i = 0; i < node.values.length; ++i) {
            GameEngine.writeByte(header, i + 3, (byte)node.values[i]);
         }
         break;
      case 1:
         GameEngine.writeByte(header, 0, (byte)node.type);
         GameEngine.writeShort(header, 1, (short)node.childCount);
         GameEngine.writeShort(header, 3, (short)node.values.length);

         for(int i = 0; i < node.values.length; ++i) {
            // Values start after the 5-byte head, 2 bytes apart.
            GameEngine.writeShort(header, 5 + (i << 1), (short)node.values[i]);
         }
         break;
      case 2:
         GameEngine.writeByte(header, 0, (byte)node.type);
         GameEngine.writeInt(header, 1, node.childCount);
         GameEngine.writeInt(header, 5, node.values.length);

         for(int i = 0; i < node.values.length; ++i) {
            GameEngine.writeInt(header, 9 + (i << 2), node.values[i]);
         }
         break;
      default:
         break;
      }

      byte[] result;
      if (prefix != null) {
         result = new byte[header.length + prefix.length];
      } else {
         result = new byte[header.length];
      }

      if (prefix != null) {
         try {
            GameEngine.arrayCopy(prefix, 0, result, 0, prefix.length);
         } catch (Exception e) {
         }
      }

      try {
         if (prefix != null) {
            GameEngine.arrayCopy(header, 0, result, prefix.length, header.length);
         } else {
            GameEngine.arrayCopy(header, 0, result, 0, header.length);
         }
      } catch (Exception e) {
      }

      // Children are appended after the header, so a parent's bytes always come before its
      // subtree's.
      for(int i = 0; i < node.childCount; ++i) {
         if (node.children[i] != null) {
            result = this.writeNode(node.children[i], result);
         }
      }

      return result;
   }

   /**
    * Decodes only the header at the cursor and leaves the cursor unchanged; readNode advances it.
    * Offsets mirror writeNode: counts at 1 and 1 + width, values from 1 + 2 * width.
    */
   private static Node readNodeHeader(byte[] data, int[] position) {
      int[] fieldValues = null;
      byte nodeType;
      int encoding = PetRegistry.itemCategory(nodeType = GameEngine.readByte(data, position[0]));
      int count = 0;
      int length = 0;
      switch(encoding) {
      case 0:
         count = GameEngine.readByte(data, position[0] + 1);
         fieldValues = new int[length = GameEngine.readByte(data, position[0] + 2)];

         for(int i = 0; i < fieldValues.length; ++i) {
            fieldValues[i] = GameEngine.readByte(data, position[0] + 3 + i);
         }
         break;
      case 1:
         count = GameEngine.readShort(data, position[0] + 1);
         fieldValues = new int[length = GameEngine.readShort(data, position[0] + 3)];

         for(int i = 0; i < fieldValues.length; ++i) {
            fieldValues[i] = GameEngine.readShort(data, position[0] + 5 + (i << 1));
         }
         break;
      case 2:
         count = GameEngine.readInt(data, position[0] + 1);
         fieldValues = new int[length = GameEngine.readInt(data, position[0] + 5)];

         for(int i = 0; i < fieldValues.length; ++i) {
            fieldValues[i] = GameEngine.readInt(data, position[0] + 9 + (i << 2));
         }
         break;
      default:
         // An unknown category leaves count 0 and fieldValues null, so the copy below fails inside
         // its try and the node ends with no values and no children.
         break;
      }

      Node node = new Node();
      node.type = nodeType;
      node.childCount = count;
      node.values = new int[length];
      node.children = new Node[count];

      // Null slots let addChild place readNode's children in order without growing the array.
      for(int i = 0; i < node.childCount; ++i) {
         node.children[i] = null;
      }

      try {
         GameEngine.arrayCopy(fieldValues, 0, node.values, 0, fieldValues.length);
      } catch (Exception e) {
      }

      return node;
   }

   /**
    * Returns the largest values[0] among nodes of nodeType in the subtree, start node included, or
    * 0 when none match or all are negative; each matching node needs a non-empty values array.
    */
   public static int maxValueOfType(Node node, int nodeType) {
      int[] result = new int[1];
      result[0] = 0;
      node.findMaxValue(node, nodeType, result);
      return result[0];
   }

   private void findMaxValue(Node node, int nodeType, int[] result) {
      if (node.type == nodeType && result[0] <= node.values[0]) {
         result[0] = node.values[0];
      }

      for(int i = 0; i < node.childCount; ++i) {
         // Null slots are skipped so partly filled trees can be walked.
         if (node.children[i] != null) {
            this.findMaxValue(node.children[i], nodeType, result);
         }
      }

   }

   /**
    * Counts the start node and every non-null descendant whose type equals nodeType; on a tree
    * from build, type 2 counts frames and commands together.
    */
   public static int countOfType(Node node, int nodeType) {
      int[] result = new int[1];
      result[0] = 0;
      node.countNodesOfType(node, nodeType, result);
      return result[0];
   }

   private void countNodesOfType(Node node, int nodeType, int[] result) {
      if (node.type == nodeType) {
         ++result[0];
      }

      for(int i = 0; i < node.childCount; ++i) {
         if (node.children[i] != null) {
            this.countNodesOfType(node.children[i], nodeType, result);
         }
      }

   }

   /**
    * Removes the first child of type 13 whose values[0] equals id and compacts the array; returns
    * false and changes nothing when none matches. Each child scanned before a match must be
    * non-null with values.
    */
   public final boolean removeChild(int id, int unused) {
      boolean removed = false;

      int index;
      for(index = 0; index < this.childCount && !removed; ++index) {
         if (this.children[index].values[0] == id && this.children[index].type == 13) {
            this.children[index] = null;
            removed = true;
         }
      }

      // The loop increments once more after the match, so this steps back to the matched slot; a
      // match at 1 ends the loop at 2.
      --index;
      if (removed) {
         --this.childCount;
         Node[] remaining = new Node[this.childCount];
         // A match at slot 0 has nothing before it to copy.
         if (index != 0) {
            try {
               GameEngine.arrayCopy(this.children, 0, remaining, 0, index);
            } catch (Exception e) {
            }
         }

         // With 4 children and a match at 1, childCount becomes 3, slot 0 was copied, and children
         // 2 and 3 move into slots 1 and 2.
         if (index != this.childCount) {
            try {
               GameEngine.arrayCopy(this.children, index + 1, remaining, index, this.childCount - index);
            } catch (Exception e) {
            }
         }

         this.children = remaining;
      }

      return removed;
   }

   /**
    * Puts child into the first null slot and grows the array by one only when none is free;
    * filling a pre-sized slot leaves childCount unchanged.
    */
   public final void addChild(Node child) {
      child.parent = this;
      // An empty node gets one null slot, so the loop places the child and childCount ends at 1.
      if (this.childCount == 0) {
         this.childCount = 1;
         this.children = new Node[this.childCount];
         this.children[0] = null;
      }

      for(int i = 0; i < this.childCount; ++i) {
         if (this.children[i] == null) {
            this.children[i] = child;
            return;
         }
      }

      Node[] grown = new Node[this.childCount + 1];

      try {
         GameEngine.arrayCopy(this.children, 0, grown, 0, this.childCount);
      } catch (Exception e) {
      }

      this.children = grown;
      this.children[this.childCount] = child;
      ++this.childCount;
   }
}
