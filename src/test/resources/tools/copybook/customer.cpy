      * Customer record of the order system
       01 CUSTOMER-REC.
          05 CUST-KEY.
             10 CUST-ID       PIC 9(6).
          05 CUST-NAME        PIC X(30).
          05 CUST-BALANCE     PIC S9(7)V99.
          05 CUST-PHONE       PIC X(12) OCCURS 2 TIMES.
