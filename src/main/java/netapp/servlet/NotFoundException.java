/*
 * Checked exception that NetappRunner.run turns into a 404 response.
 */
package netapp.servlet;

class NotFoundException extends Exception 
{
  public NotFoundException (String msg) {
    super(msg);
  }
}
