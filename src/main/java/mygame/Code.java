/*
 * Mutable holder that carries the typed user code from the dialog back to main.
 */
package mygame;

public class Code {
    private String c;
    public String get(){
        return c;
    }
    public void set(String c){
        this.c = c;
    }
}
