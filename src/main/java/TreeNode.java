/**
 * Builds a tree of integer nodes from a script entry and converts trees to and from a flat byte
 * array. build reads a root of type 3 holding groups of type 0. Each group holds entries of type
 * 1, each kind-3 entry holds frames of type 2, and each frame holds commands, also of type 2.
 * While building, it precomputes per-key rates between type-41 commands. serialize and deserialize
 * walk the tree depth-first, and PetRegistry.itemCategory of each node's type picks the byte width
 * of that node's counts and values. The remaining methods search, count, add and remove children.
 */
final class TreeNode
{
  TreeNode parent;
  int type;
  int[] values;
  TreeNode[] children;
  int childCount;
  
  static TreeNode build(int id)
  {
    TreeNode root = new TreeNode();
    // openScriptEntry positions the script reader. Every read below must keep this exact order,
    // since each read consumes the next field.
    GameEngine.openScriptEntry(id);
    root.values = new int[1];
    root.childCount = GameEngine.readScriptInt();
    root.values[0] = root.childCount;
    root.children = new TreeNode[root.childCount];
    root.type = 3;
    
    for (int groupIndex = 0; groupIndex < root.childCount; groupIndex++) {
      TreeNode group = new TreeNode();
      group.parent = root;
      root.children[groupIndex] = group;
      group.values = new int[4];
      // A group reads a short, its entry count and another short. values[1] repeats the count, and
      // values[3] later gets the largest frame key in the group.
      group.values[0] = GameEngine.readScriptShort();
      group.childCount = GameEngine.readScriptInt();
      group.values[2] = GameEngine.readScriptShort();
      group.type = 0;
      group.values[1] = group.childCount;
      group.children = new TreeNode[group.childCount];
      int maxKey = 0;
      
      for (int entryIndex = 0; entryIndex < group.childCount; entryIndex++) {
        // previous is reset to root for each entry, so rates are computed only between type-41
        // commands within one entry.
        TreeNode previous = root;
        TreeNode entry = new TreeNode();
        group.children[entryIndex] = entry;
        entry.parent = group;
        entry.type = 1;
        int kind;
        int frameCount;
        // Only kind 3 carries data and frames. Any other kind gets a zero-length child array
        // and a values array holding only its kind.
        switch (kind = GameEngine.readScriptInt())
        {
        case 3: 
          entry.values = new int[4];
          entry.values[0] = kind;
          entry.values[1] = GameEngine.readScriptInt();
          entry.values[2] = GameEngine.readScriptShort();
          entry.values[3] = GameEngine.readScriptShort();
          // values[3], read as a short, is this entry's frame count.
          frameCount = entry.values[3];
          break;
        default: 
          entry.values = new int[4];
          entry.values[0] = kind;
          frameCount = 0;
        }
        
        entry.childCount = frameCount;
        entry.children = new TreeNode[entry.childCount];
        
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
          TreeNode frame = new TreeNode();
          frame.type = 2;
          frame.parent = entry;
          frame.values = new int[2];
          frame.values[0] = GameEngine.readScriptShort();
          frame.childCount = GameEngine.readScriptInt();
          frame.values[1] = frame.childCount;
          frame.children = new TreeNode[frame.childCount];
          entry.children[frameIndex] = frame;
          // maxKey tracks the largest frame key across all entries of this group.
          if (frame.values[0] > maxKey) {
            maxKey = frame.values[0];
          }
          
          for (int commandIndex = 0; commandIndex < frame.childCount; commandIndex++) {
            TreeNode command = new TreeNode();
            command.type = 2;
            command.parent = frame;
            command.values = new int[2];
            int opcode = GameEngine.readScriptInt();
            command.childCount = 0;
            frame.children[commandIndex] = command;
            command.values[1] = 0;
            // Each known opcode case swaps in its own values array. An unknown opcode keeps the
            // two-slot array and reads no operands.
            switch (opcode)
            {
            case 41: 
              command.values = new int[5];
              command.values[0] = opcode;
              // The cast to short keeps each operand as a signed 16-bit value.
              command.values[1] = (short)GameEngine.readScriptShort();
              command.values[2] = (short)GameEngine.readScriptShort();
              command.values[3] = 0;
              command.values[4] = 0;
              // Runs only when an earlier type-41 command in this entry sits in a frame with a
              // different key, so span is never zero.
              if (previous != root && command.parent.values[0] != previous.parent.values[0]) {
                // Rounded per-key rate from the previous type-41 node to this one, 8-bit fixed point
                int span = (command.parent.values[0] - previous.parent.values[0]) << 8;
                int deltaX = (command.values[1] - previous.values[1]) << 8;
                // Example: keys 0 to 4 and x from 10 to 30 give span 1024 and deltaX 5120.
                // (5120<<9)/1024 + 1 = 2561, and shifting right by 1 gives 1280, which is 5.0 in
                // 8-bit fixed point.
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
              // The cast to byte keeps only the low 8 bits, signed.
              command.values[1] = (byte)GameEngine.readScriptInt();
              break;
            case 106: 
              command.values = new int[3];
              command.values[1] = (short)GameEngine.readScriptShort();
              command.values[2] = (short)GameEngine.readScriptShort();
            }
            
            // The opcode is stored last, after the case has set up its values array.
            command.values[0] = opcode;
          }
        }
      }
      
      group.values[3] = maxKey;
    }
    
    return root;
  }
  
  /**
   * Row 0 gets the index, and each later row describes one child of children[index]. Column 2 is
   * that child's values[2], and column 3 is -1 when it has no children, otherwise 0. info needs at
   * least childCount+1 rows of 7 or more columns.
   */
  public final void fillChildInfo(int[][] info, int index)
  {
    TreeNode child = children[index];
    info[0][0] = 0;
    info[0][1] = index;
    
    for (int row = 1; row < child.childCount + 1; row++) {
      info[row][0] = 0;
      info[row][1] = 0;
      info[row][2] = child.children[(row - 1)].values[2];
      if (child.children[(row - 1)].childCount == 0) {
        info[row][3] = -1;
      } else {
        info[row][3] = 0;
      }
      
      info[row][6] = 0;
    }
  }
  
  public final int[][] getInfo(int index)
  {
    // index is not used. The table is always sized and filled for child 0, with 9 columns per row.
    TreeNode first = children[0];
    int[][] info = new int[first.childCount + 1][9];
    fillChildInfo(info, 0);
    return info;
  }
  
  public static byte[] serialize(TreeNode root)
  {
    byte[] result = root.writeNode(root, null);
    
    return result;
  }
  
  public static TreeNode deserialize(byte[] data)
  {
    TreeNode dummy = new TreeNode();
    
    // offset is a one-element array so that the recursive readNode calls share and advance one
    // read position.
    int[] offset = new int[1];
    offset[0] = 0;
    
    TreeNode result = dummy.readNode(data, offset);
    
    return result;
  }
  
  private TreeNode readNode(byte[] data, int[] offset)
  {
    TreeNode node = parseNode(data, offset);
    
    int numBytes = 0;
    // Example: a one-byte category node with 3 values spans 1+2+3 = 6 bytes, so the next node
    // starts 6 bytes later. A category outside 0 to 2 leaves numBytes 0, and only the type byte is
    // skipped.
    switch (PetRegistry.itemCategory(node.type))
    {
    case 0: 
      numBytes = 1;
      
      break;
    case 1: 
      numBytes = 2;
      
      break;
    case 2: 
      numBytes = 4;
    }
    
    // skip the header (type, child count, value count) and the values
    offset[0] += 1 + 2 * numBytes + data[(1 + numBytes + offset[0])] * numBytes;
    
    for (int i = 0; i < node.childCount; i++) {
      // parseNode has already made a child array of the right length full of nulls, so addChild
      // fills those slots in read order.
      TreeNode child = readNode(data, offset);
      
      node.addChild(child);
    }
    
    return node;
  }
  
  private byte[] writeNode(TreeNode node, byte[] data)
  {
    byte[] self = null;
    TreeNode n = node;
    
    int numBytes = 0;
    int width = PetRegistry.itemCategory(n.type);
    switch (width)
    {
    case 0: 
      numBytes = 1;
      
      break;
    case 1: 
      numBytes = 2;
      
      break;
    case 2: 
      numBytes = 4;
    }
    
    // Example: a one-byte category node with 4 values needs 1 + 1*(2+4) = 7 bytes: a type byte,
    // then child count, value count and values at numBytes each.
    int bufSize = 1 + numBytes * (2 + n.values.length);
    byte[] buf = new byte[bufSize];
    
    switch (width)
    {
    case 0: 
      GameEngine.writeByte(buf, 0, (byte)n.type);
      // The narrowing casts drop high bits, so counts and values must fit the chosen width to read
      // back unchanged.
      GameEngine.writeByte(buf, 1, (byte)n.childCount);
      GameEngine.writeByte(buf, 2, (byte)n.values.length);
      for (int i = 0; i < n.values.length; i++) {
        GameEngine.writeByte(buf, 3 + i, (byte)n.values[i]);
      }
      break;
    case 1: 
      GameEngine.writeByte(buf, 0, (byte)n.type);
      GameEngine.writeShort(buf, 1, (short)n.childCount);
      GameEngine.writeShort(buf, 3, (short)n.values.length);
      for (int i = 0; i < n.values.length; i++) {
        GameEngine.writeShort(buf, 5 + (i << 1), (short)n.values[i]);
      }
      break;
    case 2: 
      GameEngine.writeByte(buf, 0, (byte)n.type);
      GameEngine.writeInt(buf, 1, n.childCount);
      GameEngine.writeInt(buf, 5, n.values.length);
      for (int i = 0; i < n.values.length; i++) {
        GameEngine.writeInt(buf, 9 + (i << 2), n.values[i]);
      }
    }
    
    self = buf;
    byte[] out;
    // Each node's bytes go after everything written so far, and then its children are written
    // recursively. This gives the depth-first pre-order layout that readNode consumes in the same
    // order.
    if (data != null) {
      out = new byte[self.length + data.length];
    } else {
      out = new byte[self.length];
    }
    if (data != null) {
      try {
        GameEngine.arrayCopy(data, 0, out, 0, data.length);
      } catch (Exception localException) {}
    }
    try {
      if (data != null) {
        GameEngine.arrayCopy(self, 0, out, data.length, self.length);
      } else {
        GameEngine.arrayCopy(self, 0, out, 0, self.length);
      }
    } catch (Exception localException1) {}
    for (int i = 0; i < n.childCount; i++) {
      // Null child slots write nothing.
      if (n.children[i] != null) {
        out = writeNode(n.children[i], out);
      }
    }
    return out;
  }
  
  private static TreeNode parseNode(byte[] data, int[] offset)
  {
    TreeNode node = null;
    int[] defVals = null;
    
    // The type byte is read first because it decides the width of every field after it.
    int type = GameEngine.readByte(data, offset[0]);
    int childCount = 0;
    int defValCount = 0;
    
    switch (PetRegistry.itemCategory(type))
    {
    case 0: 
      childCount = GameEngine.readByte(data, offset[0] + 1);
      defValCount = GameEngine.readByte(data, offset[0] + 2);
      defVals = new int[defValCount];
      for (int i = 0; i < defVals.length; i++) {
        defVals[i] = GameEngine.readByte(data, offset[0] + 3 + i);
      }
      break;
    case 1: 
      childCount = GameEngine.readShort(data, offset[0] + 1);
      defValCount = GameEngine.readShort(data, offset[0] + 3);
      defVals = new int[defValCount];
      for (int i = 0; i < defVals.length; i++) {
        defVals[i] = GameEngine.readShort(data, offset[0] + 5 + (i << 1));
      }
      break;
    case 2: 
      childCount = GameEngine.readInt(data, offset[0] + 1);
      defValCount = GameEngine.readInt(data, offset[0] + 5);
      defVals = new int[defValCount];
      for (int i = 0; i < defVals.length; i++) {
        defVals[i] = GameEngine.readInt(data, offset[0] + 9 + (i << 2));
      }
    }
    
    node = new TreeNode();
    node.type = type;
    node.childCount = childCount;
    
    node.values = new int[defValCount];
    node.children = new TreeNode[childCount];
    // Children start as null slots for readNode to fill through addChild.
    for (int i = 0; i < node.childCount; i++) {
      node.children[i] = null;
    }
    try {
      GameEngine.arrayCopy(defVals, 0, node.values, 0, defVals.length);
    } catch (Exception localException) {}
    return node;
  }
  
  public static int maxValueOfType(TreeNode root, int type)
  {
    int[] value = new int[1];
    value[0] = 0;
    
    // value is a one-element array so the recursion updates one running maximum. Because it starts
    // at 0, a tree with no node of the type, or with only negative values, returns 0.
    root.findMaxValue(root, type, value);
    
    return value[0];
  }
  
  private void findMaxValue(TreeNode node, int type, int[] maxVal)
  {
    if ((node.type == type) && 
      (maxVal[0] <= node.values[0])) {
      maxVal[0] = node.values[0];
    }
    
    for (int i = 0; i < node.childCount; i++) {
      if (node.children[i] != null)
        findMaxValue(node.children[i], type, maxVal);
    }
  }
  
  public static int countType(TreeNode root, int type)
  {
    int[] count = new int[1];
    count[0] = 0;
    
    // count starts at 0, each recursive call adds its matches, and null child slots are skipped.
    root.countNodes(root, type, count);
    
    return count[0];
  }
  
  private void countNodes(TreeNode node, int type, int[] count)
  {
    if (node.type == type) {
      count[0] += 1;
    }
    
    for (int i = 0; i < node.childCount; i++) {
      if (node.children[i] != null)
        countNodes(node.children[i], type, count);
    }
  }
  
  /**
   * Removes the first child of type 13 whose values[0] equals the first argument. currency is not
   * used.
   */
  public final boolean removeChild(int type, int currency)
  {
    boolean handled = false;
    int i;
    for (i = 0; (i < childCount) && (!handled); i++) {
      if ((children[i].values[0] == type) && 
        (children[i].type == 13))
      {
        children[i] = null; handled = true;
      }
    }
    // The loop increments i once more after the match, so i-- steps back to the removed slot. For
    // example, a match at 2 leaves i at 3, which becomes 2.
    i--;
    if (handled) {
      childCount -= 1;
      TreeNode[] newChildren = new TreeNode[childCount];
      // The slots before and after the removed one are copied into an array one shorter. For
      // example, removing index 2 of 5 copies slots 0 and 1, then slots 3 and 4 into positions 2
      // and 3.
      if (i != 0) {
        try {
          GameEngine.arrayCopy(children, 0, newChildren, 0, i);
        } catch (Exception localException1) {}
      }
      if (i != childCount) {
        try {
          GameEngine.arrayCopy(children, i + 1, newChildren, i, childCount - i);
        } catch (Exception localException2) {}
      }
      children = newChildren;
    }
    return handled;
  }
  
  /**
   * Fills the first null slot if there is one, otherwise grows the array by one and appends. A
   * node with no children first gets a one-slot array, so the first child lands there with
   * childCount 1.
   */
  public final void addChild(TreeNode child)
  {
    child.parent = this;
    if (childCount == 0) {
      childCount = 1;
      children = new TreeNode[childCount];
      children[0] = null;
    }
    
    for (int i = 0; i < childCount; i++) {
      if (children[i] == null) {
        children[i] = child;
        return;
      }
    }
    
    TreeNode[] newChildren = new TreeNode[childCount + 1];
    try {
      GameEngine.arrayCopy(children, 0, newChildren, 0, childCount);
    } catch (Exception localException) {}
    children = newChildren;
    
    children[(childCount++)] = child;
  }
}
