package com.telmevik.floatingnotekeeper.utils;

/*
   helper class that resembles a "Future": one thread sets the value, another waits for it.
*/
@Deprecated
public final class FutureContainer<T> {   //T is the generic type.

    private volatile T t;   //actual generic type object.

    public volatile boolean isDone = false;

    public FutureContainer() {
    }

    //call when background processing finishes
    public void setT(T t){
        this.t = t;
        this.isDone = true;   //set flag when data now arrived
    }
    //blocks until the value has been set
    public T getT(){
        // Polls every 50 ms. An interrupt is only printed and the wait goes on, so this returns
        // only once isDone is true.
        while(this.isDone == false)
        {
            Thread.yield();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return t;
    }
}
