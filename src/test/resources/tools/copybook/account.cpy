      * Account record with a binary counter and a decimal count in parentheses
       01 ACCOUNT-REC.
          05 ACCT-ID          PIC 9(6).
          05 ACCT-LIMIT       PIC S9(5)V9(2).
          05 ACCT-ORDERS      PIC S9(7) COMP.
