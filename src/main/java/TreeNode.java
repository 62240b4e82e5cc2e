/**
 * Tree of typed nodes; each node holds integer values and child slots, and a null slot is skipped
 * when walking.
 */
final class TreeNode
{
  int type;
  int[] values;
  TreeNode[] children;
  int childCount;
  
  public static byte[] serialize(TreeNode root)
  {
    byte[] result = root.writeNode(root, null);
    
    return result;
  }
  
  /**
   * The offset is held in a one-element array so recursive reads can move it forward.
   */
  public static TreeNode deserialize(byte[] data)
  {
    TreeNode dummy = new TreeNode();
    
    int[] offset = new int[1];
    offset[0] = 0;
    
    TreeNode result = dummy.readNode(data, offset);
    
    return result;
  }
  
  private TreeNode readNode(byte[] data, int[] offset)
  {
    TreeNode node = parseNode(data, offset);
    
    int numBytes = 0;
    // The type's width code sets the field size: 0 means 1 byte, 1 means 2 bytes, 2 means 4 bytes.
    switch (Game.widthCode(node.type))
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
    
    // Children follow their parent depth-first, in the same order writeNode emits them.
    for (int i = 0; i < node.childCount; i++) {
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
    int width = Game.widthCode(n.type);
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
    
    // Header of type byte, child count and value count, then the values, each field using the
    // node's width.
    int bufSize = 1 + numBytes * (2 + n.values.length);
    byte[] buf = new byte[bufSize];
    
    switch (width)
    {
    case 0: 
      Game.writeByte(buf, 0, (byte)n.type);
      Game.writeByte(buf, 1, (byte)n.childCount);
      Game.writeByte(buf, 2, (byte)n.values.length);
      for (int i = 0; i < n.values.length; i++) {
        Game.writeByte(buf, 3 + i, (byte)n.values[i]);
      }
      break;
    case 1: 
      Game.writeByte(buf, 0, (byte)n.type);
      Game.writeShort(buf, 1, (short)n.childCount);
      Game.writeShort(buf, 3, (short)n.values.length);
      for (int i = 0; i < n.values.length; i++) {
        Game.writeShort(buf, 5 + (i << 1), (short)n.values[i]);
      }
      break;
    case 2: 
      Game.writeByte(buf, 0, (byte)n.type);
      Game.writeInt(buf, 1, n.childCount);
      Game.writeInt(buf, 5, n.values.length);
      for (int i = 0; i < n.values.length; i++) {
        Game.writeInt(buf, 9 + (i << 2), n.values[i]);
      }
    }
    
    self = buf;
    byte[] out;
    // The node's bytes are appended after everything written so far, so the output is in
    // pre-order.
    if (data != null) {
      out = new byte[self.length + data.length];
    } else {
      out = new byte[self.length];
    }
    if (data != null) {
      try {
        Game.copy(data, 0, out, 0, data.length);
      } catch (Exception localException) {}
    }
    try {
      if (data != null) {
        Game.copy(self, 0, out, data.length, self.length);
      } else {
        Game.copy(self, 0, out, 0, self.length);
      }
    } catch (Exception localException1) {}
    for (int i = 0; i < n.childCount; i++) {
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
    
    int type = Game.readByte(data, offset[0]);
    int childCount = 0;
    int defValCount = 0;
    
    switch (Game.widthCode(type))
    {
    case 0: 
      childCount = Game.readByte(data, offset[0] + 1);
      defValCount = Game.readByte(data, offset[0] + 2);
      defVals = new int[defValCount];
      for (int i = 0; i < defVals.length; i++) {
        defVals[i] = Game.readByte(data, offset[0] + 3 + i);
      }
      break;
    case 1: 
      childCount = Game.readShort(data, offset[0] + 1);
      defValCount = Game.readShort(data, offset[0] + 3);
      defVals = new int[defValCount];
      for (int i = 0; i < defVals.length; i++) {
        defVals[i] = Game.readShort(data, offset[0] + 5 + (i << 1));
      }
      break;
    case 2: 
      childCount = Game.readInt(data, offset[0] + 1);
      defValCount = Game.readInt(data, offset[0] + 5);
      defVals = new int[defValCount];
      for (int i = 0; i < defVals.length; i++) {
        defVals[i] = Game.readInt(data, offset[0] + 9 + (i << 2));
      }
    }
    
    node = new TreeNode();
    node.type = type;
    node.childCount = childCount;
    
    node.values = new int[defValCount];
    node.children = new TreeNode[childCount];
    for (int i = 0; i < node.childCount; i++) {
      node.children[i] = null;
    }
    try {
      // Values are copied into a fresh array of the same length.
      Game.copy(defVals, 0, node.values, 0, defVals.length);
    } catch (Exception localException) {}
    return node;
  }
  
  public static int maxValueOfType(TreeNode root, int type)
  {
    int[] value = new int[1];
    value[0] = 0;
    
    root.findMaxValue(root, type, value);
    
    return value[0];
  }
  
  private void findMaxValue(TreeNode node, int type, int[] maxVal)
  {
    // Only values[0] counts, and a node of the matching type with no values would throw; the
    // result is 0 when no node matches.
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
  
  public final boolean removeChild(int type, int currency)
  {
    boolean handled = false;
    int i;
    // Removes the first type-13 child whose first value equals type; currency is unused.
    for (i = 0; (i < childCount) && (!handled); i++) {
      if ((children[i].values[0] == type) && 
        (children[i].type == 13))
      {
        children[i] = null; handled = true;
      }
    }
    // The loop increments once more after a match, so i is stepped back to the matched slot.
    i--;
    if (handled) {
      childCount -= 1;
      TreeNode[] newChildren = new TreeNode[childCount];
      if (i != 0) {
        try {
          Game.copy(children, 0, newChildren, 0, i);
        } catch (Exception localException1) {}
      }
      if (i != childCount) {
        try {
          // Shifts the remaining children down over the removed slot.
          Game.copy(children, i + 1, newChildren, i, childCount - i);
        } catch (Exception localException2) {}
      }
      children = newChildren;
    }
    return handled;
  }
  
  public final void addChild(TreeNode child)
  {
    // The first child gets a one-slot array; otherwise empty null slots are filled before the
    // array grows.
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
      Game.copy(children, 0, newChildren, 0, childCount);
    } catch (Exception localException) {}
    children = newChildren;
    
    // Growth is by one slot, so each add past the end costs a full copy.
    children[(childCount++)] = child;
  }
}
