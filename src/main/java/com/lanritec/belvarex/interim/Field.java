/*
 * Parses a COBOL-style data type string such as "X(10)", "999V99" or "S9(7)V99 COMP-3" into a
 * field's type, size, decimal count and sign flag, and renders them back as a short text summary.
 * The constructor sets up the Node superclass and then hands the string to parseDataType, so a
 * Field gets its attributes at construction or the constructor throws PRRuntimeException.
 * parseDataType reads the characters once through a numbered state machine. It collects either a
 * count of repeated X or 9 characters or a number written in parentheses, and setSize and
 * setDecimal choose between the two when the string ends.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.pub.PRRuntimeException;

class Field extends Node
{
  /**
   * Codes stored in type; toString switches on these same literal values 0 to 3.
   */
  static final int TYPE_ALPHANUM = 0;
  static final int TYPE_NUMERIC = 1;
  static final int TYPE_PACKED = 2;
  static final int TYPE_BINARY = 3;

  /**
   * Holds one of the TYPE_ constants and is set only by an accepting branch of parseDataType.
   */
  int type;
  /**
   * Count of integer positions: the number in parentheses if one is given before any V, otherwise
   * the number of X or 9 characters; decimal digits are not included, so "9(5)V99" gives 5.
   */
  int size;
  /**
   * Digits after V; this stays 0 for alphanumeric types and for numbers without V.
   */
  int decimals = 0;
  /**
   * Set only when the string starts with an uppercase S; state 0 rejects a lowercase s.
   */
  boolean signed = false;

  Field(int level, String name, String dataType)
  {
    super(level, name);
    // Tags this node with 1, where FieldEdit uses 2.
    nodeType = 1;
    parseDataType(dataType);
  }

  public String toString()
  {
    // Writes the sign, a type label, then size.decimals and a trailing space; for example, a
    // signed packed field of size 7 with 2 decimals gives "+packed 7.2 ".
    StringBuffer string = new StringBuffer();
    if (signed)
    {
      string.append("+");
    }
    switch (type)
    {
      case 0 :
        string.append("alpha   ");
        break;
      case 1 :
        string.append("numeric ");
        break;
      case 2 :
        string.append("packed ");
        break;
      case 3 :
        string.append("binary  ");
        break;
    }
    string.append(size);
    string.append( "." + decimals + " ");
    return string.toString();
  }

  //
  // State machine to parse the data type of the field
  //
  void parseDataType(String dataType)
  {
    // State -1 ends the loop, and every branch that sets it has already set type and size; any
    // other character either moves to another state or throws.
    int state = 0;
    int pos = 0;

    // Trimming first makes pos == dataType.length() a true end-of-input test for every accepting
    // branch.
    dataType = dataType.trim();
    char[] input = dataType.toCharArray();
    // snum and dnum collect the digits written in parentheses for size and decimals; scount and
    // dcount count repeated 9 or X characters and are used only when the matching buffer stays
    // empty.
    StringBuffer snum = new StringBuffer();
    StringBuffer dnum = new StringBuffer();
    int scount = 0;
    int dcount = 0;

    while (state != -1)
    {
      // Each pass of the loop consumes one character, except state 23, which reads the rest of its
      // keyword itself.
      char ch = input[pos++];

      switch (state)
      {
        case 0 :
          // Lowercase x, v and c/o/m/p are accepted, but S is accepted only in uppercase.
          if (ch == 'X' || ch == 'x') 
          {
            scount = 1;
            if (pos == dataType.length()) 
            {
              type = TYPE_ALPHANUM;
              setSize(snum, scount);
              state = -1;
            } else
              state = 10;
          } 
          else if (ch == '9') 
          {
            scount = 1;
            if (pos == dataType.length()) 
            {
              type = TYPE_NUMERIC;
              setSize(snum, scount);
              state = -1;
            } else
              state = 20;
          } 
          else if (ch == 'V' || ch == 'v') 
          {
            // A leading V means there are no integer digits, so size becomes 0; for example, "V99"
            // gives size 0 and decimals 2.
            scount = 0;
            state = 40;
          } 
          else if (ch == 'S') 
          {
            state = 30;
          } 
          else 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        // After one X, the string continues either with a length in parentheses or with more X
        // characters; "XXX" gives size 3.
        case 10 :  // type alphanumeric "X(10)"
          if (ch == '(')
          {    
            state = 11;
          }
          else if (ch == 'X' || ch == 'x') 
          {
            scount++;
            if (pos == dataType.length()) 
            {
              type = TYPE_ALPHANUM;
              setSize(snum, scount);
              state = -1;
            } 
            else
              state = 15;
          } 
          else
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        // Once repeated X characters have started, a parenthesis is no longer accepted.
        case 15 : // more alphanumeric characters
          if (ch != 'X' && ch != 'x') 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          scount++;
          if (pos == dataType.length()) 
          {
            type = TYPE_ALPHANUM;
            setSize(snum, scount);
            state = -1;
          }
          break;

        // The closing parenthesis must end the string, so "X(10)" gives size 10 and nothing may
        // follow it.
        case 11 :
          // Digits of alphanumeric size
          if (Character.isDigit(ch)) 
          {
            snum.append(ch);
          } 
          else if (ch == ')') 
          {
            if (pos == dataType.length()) 
            {
              type = TYPE_ALPHANUM;
              setSize(snum, scount);
              state = -1;
            } 
            else
            {
              throw new PRRuntimeException("Data type not recognized(state " + state + "a) '" + dataType + "'");
            }
          } 
          else 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + "b) '" + dataType + "'");
          }
          break;

        // From here a single space leads to the COMP keyword check and V leads to the decimal
        // part.
        case 20 : // Look for a series of numeric characters 999
          if (ch == '(') {
            state = 21;
          } else if (ch == ' ') {
            state = 23;
          } else if (ch == 'V' || ch == 'v') {
            state = 40;
          } else if (ch == '9') {
            scount++;
            if (pos == dataType.length()) {
              type = TYPE_NUMERIC;
              setSize(snum, scount);
              state = -1;
            } else
              state = 25;
          } else {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        // After the closing parenthesis the string may end, or it may go on in state 22 with a
        // space or a V, as in "9(5)V99".
        case 21 :
          // Digits of numeric size
          if (Character.isDigit(ch)) {
            snum.append(ch);
          } else if (ch == ')') {
            if (pos == dataType.length()) {
              type = TYPE_NUMERIC;
              setSize(snum, scount);
              state = -1;
            } else
              state = 22;
          } else {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        case 22 : // Spaces or 'V'
          if (ch == ' ')
          {
            state = 23;
          } 
          else if (ch == 'V' || ch == 'v')
          {
            state = 40;
          }
          else
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        // Reached after exactly one space, so a second space throws here. COMP alone ends as
        // binary and COMP-3 as packed. setDecimal keeps any V digits already counted, so "S9(7)V99
        // COMP-3" gives a signed packed field with size 7 and decimals 2.
        case 23 :
          // The word "COMP" (binary) or "COMP-3" (packed)
          if (ch != 'C' && ch != 'c') 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + "a) '" + dataType + "'");
          }
          ch = input[pos++];
          if (ch != 'O' && ch != 'o') 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + "b) '" + dataType + "'");
          }
          ch = input[pos++];
          if (ch != 'M' && ch != 'm') 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + "c) '" + dataType + "'");
          }
          ch = input[pos++];
          if (ch != 'P' && ch != 'p') 
          {
            throw new PRRuntimeException("Data type not recognized(state " + state + "d) '" + dataType + "'");
          }

          if (pos == dataType.length()) 
          {
            type = TYPE_BINARY;
            setSize(snum, scount);
            setDecimal(dnum, dcount);
            state = -1;
          } 
          else
          {
            ch = input[pos++];
            if (ch != '-') {
              throw new PRRuntimeException("Data type not recognized(state " + state + "e) '" + dataType + "'");
            }
            ch = input[pos++];
            if (ch != '3') {
              throw new PRRuntimeException("Data type not recognized(state " + state + "f) '" + dataType + "'");
            }
            if (pos == dataType.length()) {
              type = TYPE_PACKED;
              setSize(snum, scount);
              setDecimal(dnum, dcount);
              state = -1;
            } else
              throw new PRRuntimeException("Data type not recognized(state " + state + "g) '" + dataType + "'");
          }
          break;

        // Each further 9 stays in this state and adds to scount, so "99999" gives size 5.
        case 25 :
          if (ch == ' ') {
            state = 23;  // to check for spaces followed by "COMP-3"
          } else if (ch == 'V' || ch == 'v') {
            state = 40;
          } else {
            if (ch != '9') {
              throw new PRRuntimeException(
                "Data type not recognized(state " + state + ") '" + dataType + "'");
            } else {
              scount++;
              if (pos == dataType.length()) {
                type = TYPE_NUMERIC;
                setSize(snum, scount);
                state = -1;
              }
              break;
            }
          }
          break;

        // signed is set before the check. The 9 after S starts counting at 1, and the rest follows
        // the plain numeric path from state 20.
        case 30 : //signed if type is S999
          signed = true;
          if (ch != '9') {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          scount = 1;
          if (pos == dataType.length()) {
            type = TYPE_NUMERIC;
            setSize(snum, scount);
            state = -1;
          } else
            state = 20;
          break;

        // At least one 9 must follow V; "9V9" ends here with decimals 1, while size keeps the
        // integer count of 1.
        case 40 : //number of decimal digits
          if (ch != '9') {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          if (pos == dataType.length()) {
            type = TYPE_NUMERIC;
            setSize(snum, scount);
            decimals = 1;
            state = -1;
          } else {
            dcount = 1;
            state = 41;
          }
          break;

        // The first decimal 9 was counted in state 40, and each further 9 stays here, so "99V999"
        // gives size 2 and decimals 3. A parenthesis switches to an explicit count, which replaces
        // dcount.
        case 41 : //more than one decimal digit
          if (ch == '(') {
            state = 42;
          } else if (ch == ' ') {
            state = 23;
          } else if (ch == '9') {
            dcount++;
            if (pos == dataType.length()) {
              type = TYPE_NUMERIC;
              setSize(snum, scount);
              decimals = dcount;
              state = -1;
            }
            break;
          } else {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        // For "9(5)V9(2)", dnum becomes "2", so a string ending here sets decimals to 2; otherwise
        // state 43 allows a space before COMP.
        case 42 :
          // Digits of decimal count
          if (Character.isDigit(ch)) {
            dnum.append(ch);
          } else if (ch == ')') {
            if (pos == dataType.length()) {
              type = TYPE_NUMERIC;
              setSize(snum, scount);
              decimals = Integer.parseInt(dnum.toString());
              state = -1;
            } else
              state = 43;
          } else {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        case 43 : // Spaces, if space, may be docomp3
          if (ch == ' ') {
            state = 23;
          } else if (pos == dataType.length()) {
            type = TYPE_NUMERIC;
            setSize(snum, scount);
            decimals = Integer.parseInt(dnum.toString());
            state = -1;
          } else {
            throw new PRRuntimeException(
              "Data type not recognized(state " + state + ") '" + dataType + "'");
          }
          break;

        default :
          throw new PRRuntimeException(
            "Data type not recognized(state " + state + ") '" + dataType + "'");
      }
    }
  }

  /**
   * The number in parentheses takes precedence over the character count, so "9(5)" gives 5 even
   * though scount is 1.
   */
  private void setSize(StringBuffer num, int count)
  {
    if (num.length() > 0) 
    {
      size = Integer.parseInt(num.toString());
    } 
    else
    {
      size = count;
    }
  }

  /**
   * Makes the same choice for decimals; only the COMP branches call it, because every other
   * accepting branch sets decimals directly.
   */
  private void setDecimal(StringBuffer num, int count)
  {
    if (num.length() > 0) 
    {
      decimals = Integer.parseInt(num.toString());
    } 
    else
    {
      decimals = count;
    }
  }

}
