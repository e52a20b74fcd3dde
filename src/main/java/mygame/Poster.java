package mygame;

/**
 * Holds one poster from the portal's list: the id that names its scene nodes, and its slide and
 * audio locations; all fields are final.
 */
public class Poster {
    private final int id;
    private final String slide;
    private final String audio;
    
    public Poster(int id, String slide, String audio){
        this.id = id;
        this.slide = slide;
        this.audio = audio;
    }
    
    public int getID(){
        return id;
    }
    
    public String getSlide(){
        return slide;
    }
    
    public String getAudio(){
        return audio;
    }    
    
}
