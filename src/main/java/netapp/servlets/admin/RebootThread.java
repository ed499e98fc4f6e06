package netapp.servlets.admin;

import netapp.util.ONTAP;

/*
     * A simple class to reboot the filer after a delay in a different thread.
     */
  
    class RebootThread extends Thread {
      private int _delay = 5;
  
      public void setDelay(int delay) {
        _delay = delay;
      }
      /**
       * The delay is in seconds. If the sleep is interrupted the reboot still runs, just sooner.
       */
      public void run() {
        try {
        Thread.currentThread().sleep(_delay * 1000);
        } catch (Exception e) { }
        ONTAP.system("reboot");
      }
    }
