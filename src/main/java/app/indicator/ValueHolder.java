/*
 * Mutable wrapper that holds one int.
 */
package app.indicator;

public class ValueHolder {
    public int value;

    public ValueHolder(int value){
        this.value = value;
    }
    public int getValue (){
        return this.value;
    }
}
