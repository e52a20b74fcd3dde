/*
 * Collects a user code through a modal dialog, fetches that code's poster list from the portal's
 * rest.php, and runs a jME3 first-person room where posters become slides with audio clips.
 * simpleInitApp sizes the room from the poster count before building floor, fences, ceiling, sky
 * and player, since those builders read worldWidth. After 50 frames simpleUpdate enqueues
 * loadDataFromDatabase, which puts every poster's slide at a random free spot. Slides under
 * slideNode and clips under audioNode share their id in the names "s"+id and "a"+id. Enter uses
 * this to play the clip of the slide in view, and R rebuilds the slides.
 */
package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.asset.plugins.UrlLocator;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.collision.shapes.SphereCollisionShape;
import com.jme3.bullet.control.CharacterControl;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.system.AppSettings;
import com.jme3.texture.Texture;
import com.jme3.util.SkyFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jme3tools.optimize.GeometryBatchFactory;

public class Main extends SimpleApplication implements ActionListener {
    private BulletAppState bulletAppState;
    private CharacterControl player;
    /**
     * Filled anew each frame by simpleUpdate from the held keys and the camera vectors below, then
     * handed to the character control.
     */
    private final Vector3f walkDirection = new Vector3f();
    /**
     * Held key states, set true on press and false on release by onAction and read every frame.
     */
    private boolean left=false, right=false, up=false, down=false;
    private final Vector3f camDir = new Vector3f();
    private final Vector3f camLeft = new Vector3f();
    /**
     * Half the side of the square room, since the floor Box takes half-extents; 32 until
     * initWorldWidth replaces it from the poster count.
     */
    private float worldWidth = 32;
    private Spatial sky;
    private Node audioNode;
    private Node slideNode;
    /**
     * Set once the first delayed load is queued, so simpleUpdate queues it only once; counter
     * counts frames until then.
     */
    private boolean dbLoaded = false;
    private int counter = 0;
    private BitmapText hudText;
    /**
     * Poster count taken by initWorldWidth and shown in the loading text.
     */
    private int numSlides = 0;
    private ArrayList<Poster> poster;
    // The URL that each slide or audio file name was last loaded from.
    private final HashMap<String, String> loadedFrom = new HashMap<>();
    // The portal's base address: the system property vf.portal, else the public portal.
    static final String PORTAL = System.getProperty("vf.portal", "https://vf-portal.example/vf");
    
    public static void main(String[] args){
        Main app = new Main();
        Code c = new Code();
        VirtualFairApp dialog = new VirtualFairApp(c);
        // Modal, so setVisible blocks until the dialog is disposed by START or by closing it, or
        // until EXIT ends the JVM; only then is c read.
        dialog.setModal(true);
        dialog.setVisible(true);
        String usercode = c.get();
        // The code is appended to the query string exactly as typed.
        String output = getUrlContents(PORTAL+"/rest.php?code="+usercode);
        // An empty response starts no game and main returns. getUrlContents also returns empty,
        // after reporting it, on an IOException that happens before any line is read.
        if(output.length()>0){
            // String.split drops trailing empty strings, so the "\n" that getUrlContents adds
            // after the last line makes no empty entry.
            String lines[] = output.split("\n");
            ArrayList<Poster> p = new ArrayList<>();
            String splits[];
            for(String line: lines){
                splits = line.split("#");
                // Each line is id#slide#audio: 7#base/s/p.png#base/a/p.ogg gives Poster(7,
                // base/s/p.png, base/a/p.ogg). Fields after the third are ignored, and a
                // non-numeric id or fewer than three fields throws out of main before the game
                // starts.
                p.add(new Poster(Integer.parseInt(splits[0]), splits[1], splits[2]));
            }
            app.setPosterList(p);
            AppSettings settings = new AppSettings(false);
            settings.setTitle("Virtual Fair");
            settings.setSettingsDialogImage("Interface/vf.png");
            settings.setFrameRate(60);
            settings.setSamples(2);
            settings.setVSync(true);
            settings.setGammaCorrection(true);
            settings.setFullscreen(true);
            app.setSettings(settings);
            app.start();   
        }
    }    

    /**
     * Returns the body with every line ended by "\n". An IOException is reported on standard error
     * and whatever was read so far is returned, possibly "".
     */
    private static String getUrlContents(String theUrl){
        StringBuilder content = new StringBuilder();
        try{
            URL url = new URL(theUrl);
            URLConnection urlConnection = url.openConnection();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    // readLine strips the line terminator, so each line is rejoined with "\n"
                    // whether the server sent "\n" or "\r\n".
                    content.append(line).append("\n");
                }
            }
        }catch(IOException e){
            System.err.println("Could not read " + theUrl + ": " + e);
        }
        return content.toString();
    }
    
    public void setPosterList(ArrayList<Poster> poster){
        this.poster = poster;
    }
    
    /**
     * A non-numeric value is ignored and worldWidth keeps its value; the room is built from
     * worldWidth only in simpleInitApp, where initWorldWidth replaces it when a poster list is
     * set.
     */
    public void setWorldSize(String worldSize){
        try{
            worldWidth = Float.parseFloat(worldSize);
        }catch(NumberFormatException e){
        
        }
    }
    
    @Override
    public void simpleInitApp() {
        audioNode = new Node();
        slideNode = new Node();
        rootNode.attachChild(audioNode);
        rootNode.attachChild(slideNode);
        
        // The physics state must be attached before the init methods below, which add their bodies
        // to its physics space.
        bulletAppState = new BulletAppState();
        stateManager.attach(bulletAppState);
        setDisplayStatView(false);
        setDisplayFps(false);
        viewPort.setBackgroundColor(new ColorRGBA(0.7f, 0.8f, 1f, 1f));
        // simpleUpdate moves the camera to the player every frame, so the fly camera's own
        // movement is overridden while its mouse look still sets the direction that walking
        // follows.
        flyCam.setMoveSpeed(10);
        setUpKeys();
        
        // Must run before the builders below, which all read worldWidth.
        initWorldWidth();
        
        initFloor();
        initFences();
        initCeiling();
        initSky();

        // A sphere of radius 4 is the player's collision shape, with a step height of 0.5.
        SphereCollisionShape sphereShape = new SphereCollisionShape(4);
        player = new CharacterControl(sphereShape, 0.5f);
        bulletAppState.getPhysicsSpace().add(player);
        player.setGravity(30f);
        // Starts at the room's centre; the floor's top face is at height 0.9.
        player.setPhysicsLocation(new Vector3f(0, 3, 0));


        guiFont = assetManager.loadFont("Interface/Fonts/Default.fnt");
        hudText = new BitmapText(guiFont, false);        
        hudText.setSize(guiFont.getCharSet().getRenderedSize() * 2); 
        hudText.setText("LOADING " + numSlides + " FILES FROM DATABASE ...");      
        // Centres the text: BitmapText is placed by its top-left corner, so half the line width is
        // subtracted from x and half the line height added to y.
        hudText.setLocalTranslation(settings.getWidth()/2-hudText.getLineWidth()/2f, settings.getHeight()/2+hudText.getLineHeight()/2f, 0);
        guiNode.attachChild(hudText);
        
    }

    public void initFloor(){
        // Box takes half-extents, so the floor is 2*worldWidth wide and 2 thick; at 36 it spans
        // -36 to 36.
        Box f = new Box(worldWidth, 1, worldWidth);
        Geometry floor = new Geometry("Floor", f);
        Material matFloor = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture floorTex = assetManager.loadTexture("Textures/floor.png");
        floorTex.setWrap(Texture.WrapMode.Repeat);
        // Repeats the texture worldWidth/2 times on each axis, one tile per 4 units: 18 tiles
        // across a room of half-width 36.
        floor.getMesh().scaleTextureCoordinates(new Vector2f(worldWidth/2, worldWidth/2));
        matFloor.setTexture("ColorMap", floorTex);
        floor.setMaterial(matFloor);
        floor.setLocalTranslation(0, -0.1f, 0);
        // Mass 0 makes the body static; the control must be on the geometry before the physics
        // space add, which registers the geometry's controls.
        floor.addControl(new RigidBodyControl(0));
        bulletAppState.getPhysicsSpace().add(floor);
        rootNode.attachChild(floor);
    }
    
    public void initCeiling(){
        Box c = new Box(worldWidth, 1, worldWidth);
        Geometry ceil = new Geometry("Ceiling", c);
        Material matCeil = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture ceilTex = assetManager.loadTexture("Textures/trans.png");
        ceilTex.setWrap(Texture.WrapMode.Repeat);
        ceil.getMesh().scaleTextureCoordinates(new Vector2f(worldWidth/2, worldWidth/2));
        matCeil.setTexture("ColorMap", ceilTex);
        // With alpha blending and the Transparent bucket the sky shows through the ceiling's
        // texture, while its body, from 11 to 13, still blocks the player.
        matCeil.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        ceil.setMaterial(matCeil);
        ceil.setLocalTranslation(0, 12, 0);
        ceil.addControl(new RigidBodyControl(0));
        ceil.setQueueBucket(RenderQueue.Bucket.Transparent);
        bulletAppState.getPhysicsSpace().add(ceil);
        rootNode.attachChild(ceil);
    }    
    
    private void initSky(){
        Texture west = assetManager.loadTexture("Textures/west.jpg");
        Texture east = assetManager.loadTexture("Textures/east.jpg");
        Texture north = assetManager.loadTexture("Textures/north.jpg");
        Texture south = assetManager.loadTexture("Textures/south.jpg");
        Texture upS = assetManager.loadTexture("Textures/up.jpg");
        Texture downS = assetManager.loadTexture("Textures/down.jpg");
        // SkyFactory builds one sky spatial from the six face textures; simpleUpdate turns it
        // slowly about Y.
        sky = SkyFactory.createSky(assetManager, west, east, north, south, upS, downS);
        rootNode.attachChild(sky);
    }
    
    private void initFences(){
        Node fencesLow = new Node();
        // Half-extents worldWidth by 3 by 1: each fence is as long as the room, spans heights 0 to
        // 6 when centred at 3, and is 2 thick; all four share this mesh.
        Box boxMesh = new Box(worldWidth, 3, 1);
        Material fMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture fTex = assetManager.loadTexture("Textures/wall.jpeg");
        fTex.setWrap(Texture.WrapMode.Repeat);
        fMat.setTexture("ColorMap", fTex);
        Quaternion quarterTurn = new Quaternion().fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_Y);

        Geometry fGeom = new Geometry("Fence1", boxMesh);
        // The mesh is shared, so this one scaling sets the texture repeat for all four fences:
        // worldWidth/2 tiles along, 2 tiles up.
        fGeom.getMesh().scaleTextureCoordinates(new Vector2f(worldWidth/2, 2));
        fGeom.setMaterial(fMat);
        fGeom.setLocalTranslation(0, 3, worldWidth);
        fencesLow.attachChild(fGeom);
        
        fGeom = new Geometry("Fence2", boxMesh);
        fGeom.setMaterial(fMat);
        fGeom.setLocalTranslation(0, 3, -worldWidth);
        fencesLow.attachChild(fGeom);

        fGeom = new Geometry("Fence3", boxMesh);
        fGeom.setMaterial(fMat);
        // A quarter turn about Y lays the long side along Z for the two fences at x = ±worldWidth.
        fGeom.setLocalRotation(quarterTurn);
        fGeom.setLocalTranslation(worldWidth, 3, 0);
        fencesLow.attachChild(fGeom);
        
        fGeom = new Geometry("Fence4", boxMesh);
        fGeom.setMaterial(fMat);
        fGeom.setLocalRotation(quarterTurn);
        fGeom.setLocalTranslation(-worldWidth, 3, 0);
        fencesLow.attachChild(fGeom);
        
        // Merges the four fences into batched geometry; the static body added next takes its shape
        // from the node as it stands after merging.
        GeometryBatchFactory.optimize(fencesLow);
        fencesLow.addControl(new RigidBodyControl(0));
        bulletAppState.getPhysicsSpace().add(fencesLow);
        rootNode.attachChild(fencesLow);
        
    }
    
    private void initWorldWidth(){
        try{
            // With no poster list set, poster.size() throws, the catch ignores it, and worldWidth
            // and numSlides keep their values, e.g. 32 and 0.
            int num = poster.size();
            numSlides = num;
            // Grows with the square root of the count: 16 posters give 4*12 = 48, while 4 posters
            // give 24 and are raised to the minimum of 36.
            worldWidth = Math.round(Math.sqrt(num)*12);
            if(worldWidth<36){
                worldWidth = 36;
            }
        }catch(Exception e){
        }
    }
    
    /**
     * Rebuilds every slide from the poster list. A poster whose files fail to load is reported on
     * standard error and skipped; the posters after it are still built.
     */
    private void loadDataFromDatabase(){
        // Bodies are removed while the old slides are still children of slideNode; detaching first
        // would leave them in the physics space.
        bulletAppState.getPhysicsSpace().removeAll(slideNode);
        slideNode.detachAllChildren();
        // Clips are rebuilt with their slides, keeping the "a"+id and "s"+id pairs in step.
        audioNode.detachAllChildren();
        // Rebuilds from the list held since startup; the portal is not queried again, but each
        // slide gets a new random spot and turn.
        for(int i = 0; i<poster.size(); i++){
            try{
                int id = poster.get(i).getID();
                String slide = poster.get(i).getSlide();
                String audio = poster.get(i).getAudio();    
                createSlide(id, slide, audio, getRandomFreeLocation());
            }catch(Exception e){
                System.err.println("Could not load poster " + poster.get(i).getID() + ": " + e);
            }
        }
    }
    
    /**
     * slide and audio are split at the last "/": the part up to and including it is registered as
     * a URL root, and the file name is loaded from it. For example base/dir/a.ogg gives base/dir/
     * and a.ogg. With no "/", the root is "" and the whole string is the file name. The asset
     * cache keys files by name alone, so it is cleared when a name was last loaded from another
     * URL, and each root is unregistered once its file is loaded: a file name that another
     * poster's folder also holds is still loaded from this poster's folder.
     */
    public void createSlide(int id, String slide, String audio, Vector3f location){
        // lastIndexOf gives -1 with no "/", so +1 gives 0: the root is empty and the file name is
        // the whole string.
        String slidePath = slide.substring(0, slide.lastIndexOf("/")+1);
        String slideFile = slide.substring(slide.lastIndexOf("/")+1);
        String audioPath = audio.substring(0, audio.lastIndexOf("/")+1);
        String audioFile = audio.substring(audio.lastIndexOf("/")+1);
        
        // Using the URL itself as the default makes a name never seen before count as a match, so
        // its first load does not clear; x/a.ogg then y/a.ogg clears, x/a.ogg twice does not.
        if(!audio.equals(loadedFrom.getOrDefault(audioFile, audio)) || !slide.equals(loadedFrom.getOrDefault(slideFile, slide))){
            assetManager.clearCache();
        }
        loadedFrom.put(audioFile, audio);
        loadedFrom.put(slideFile, slide);
        assetManager.registerLocator(audioPath, UrlLocator.class);
        // The Stream data type reads the clip as a stream instead of loading it whole; it is
        // created while the audio root is registered so the file name resolves against it.
        AudioNode audioSource = new AudioNode(assetManager, audioFile, AudioData.DataType.Stream);
        assetManager.unregisterLocator(audioPath, UrlLocator.class);
        audioSource.setLooping(false);
        audioSource.setPositional(false);
        audioSource.setReverbEnabled(false);
        // getNearestAudioNode finds the clip by this name from the slide's "s"+id.
        audioSource.setName("a" + id);
        audioNode.attachChild(audioSource);        
        
        assetManager.registerLocator(slidePath, UrlLocator.class);
        Node posterNode = new Node("s"+id);
        
        // Half-extents 6 by 4 by 0.1: a 12 by 8 slide face, 0.2 thick.
        Box boxMesh = new Box(6, 4, 0.1f);
        Geometry boxGeo = new Geometry("s"+id, boxMesh);
        Material boxMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        Texture slideTex = assetManager.loadTexture(slideFile);
        assetManager.unregisterLocator(slidePath, UrlLocator.class);
        boxMat.setTexture("ColorMap", slideTex);
        boxGeo.setMaterial(boxMat);
        
        // Posts of half-width 0.5 at x = ±6.5 span 6 to 7 on each side, flush with the slide's
        // edges at ±6, and at half-height 4.5 they reach 0.5 beyond it above and below.
        Box leftB = new Box(0.5f, 4.5f, 0.25f);
        // Named "no": a ray hit on a post looks up "ao", and since ids are integers no clip has
        // that name, so Enter there plays nothing.
        Geometry leftGeo = new Geometry("no", leftB);
        Material leftMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        // One stone texture serves both posts; each post's own mesh gets the same 0.2 by 2
        // coordinate scale.
        Texture stoneTex = assetManager.loadTexture("Textures/stone.jpeg");
        leftGeo.getMesh().scaleTextureCoordinates(new Vector2f(0.2f, 2));
        stoneTex.setWrap(Texture.WrapMode.Repeat);
        leftMat.setTexture("ColorMap", stoneTex);
        leftGeo.setMaterial(leftMat);
        leftGeo.setLocalTranslation(-6.5f, 0, 0);
        posterNode.attachChild(leftGeo);

        Box rightB = new Box(0.5f, 4.5f, 0.25f);
        Geometry rightGeo = new Geometry("no", rightB);
        Material rightMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        rightGeo.getMesh().scaleTextureCoordinates(new Vector2f(0.2f, 2));
        rightMat.setTexture("ColorMap", stoneTex);
        rightGeo.setMaterial(rightMat);
        rightGeo.setLocalTranslation(6.5f, 0, 0);
        posterNode.attachChild(rightGeo);
        
        // Whole degrees from 0 to 179, converted to radians; r = 90 gives FastMath.HALF_PI.
        int r = (int) (Math.random()*180);
        Quaternion randomYaw = new Quaternion().fromAngleAxis(FastMath.PI*r/180, Vector3f.UNIT_Y);
        posterNode.attachChild(boxGeo);
        posterNode.setLocalTranslation(location);
        posterNode.setLocalRotation(randomYaw);
        // The static body takes its shape from the node once the posts and slide are attached, so
        // it covers all three; the node is added to the physics space after the control is set.
        posterNode.addControl(new RigidBodyControl(0));
        bulletAppState.getPhysicsSpace().add(posterNode);
        slideNode.attachChild(posterNode);
    }    
    
    private Vector3f getRandomFreeLocation(){
        boolean found = false;
        Vector3f v = null;
        // The spacing wanted between spots. Random spots may fill the room before every poster has
        // one, so it shrinks after every 1000 failed tries, and the search always ends.
        float spacing = 17.5f;
        int tries = 0;
        while(found==false){
            // x and z fall within 79% of the half-width either side of the centre: at worldWidth
            // 36, between -28.44 and 28.44.
            float x = ((float) Math.random()-0.5f)*0.79f*worldWidth*2;
            // Slide centres sit at height 5, so the face spans 1 to 9 and the posts 0.5 to 9.5.
            float y = 5;
            float z = ((float) Math.random()-0.5f)*0.79f*worldWidth*2;
            v = new Vector3f(x, y, z);
            // Retries until the spot is at least spacing from every slide already placed.
            // loadDataFromDatabase clears slideNode first, so only slides from this load count.
            List<Spatial> l = slideNode.getChildren();
            boolean allDistsGood = true;
            for(Spatial s: l){
                if(s.getLocalTranslation().distance(v)<spacing){
                    allDistsGood = false;
                }
            }
            if(allDistsGood){
                found = true;
            }else if(++tries%1000==0){
                // After 1000 failed tries spacing falls to 15.75, after 2000 to about 14.18.
                spacing *= 0.9f;
            }
            
        }
        return v;
    }
    
    private AudioNode getNearestAudioNode(){
        AudioNode a = null;
        CollisionResults results = new CollisionResults();
        // Casts from the camera along the view and tests only slideNode, so the floor, fences and
        // ceiling neither block nor count.
        Ray ray = new Ray(cam.getLocation(), cam.getDirection());
        slideNode.collideWith(ray, results);
        if(results.size()>0){
            CollisionResult closest = results.getClosestCollision();
            // The hit geometry's name minus its first character gives the id: a hit on s12 looks
            // up a12. With no child of that name getChild returns null and nothing plays.
            a = (AudioNode) audioNode.getChild("a" + closest.getGeometry().getName().substring(1));
        }
        return a;
    }
    
    /**
     * Each mapping name here must match a case in onAction.
     */
    private void setUpKeys() {
        inputManager.addMapping("Left", new KeyTrigger(KeyInput.KEY_A));
        inputManager.addMapping("Right", new KeyTrigger(KeyInput.KEY_D));
        inputManager.addMapping("Up", new KeyTrigger(KeyInput.KEY_W));
        inputManager.addMapping("Down", new KeyTrigger(KeyInput.KEY_S));
        inputManager.addMapping("Jump", new KeyTrigger(KeyInput.KEY_SPACE));
        inputManager.addMapping("Play", new KeyTrigger(KeyInput.KEY_RETURN));
        inputManager.addMapping("Refresh", new KeyTrigger(KeyInput.KEY_R));
        inputManager.addListener(this, "Left");
        inputManager.addListener(this, "Right");
        inputManager.addListener(this, "Up");
        inputManager.addListener(this, "Down");
        inputManager.addListener(this, "Jump");
        inputManager.addListener(this, "Play");
        inputManager.addListener(this, "Refresh");
    }
    
    
    @Override
    public void onAction(String binding, boolean isPressed, float tpf) {
        switch(binding){
            case "Left":
                left = isPressed;
                break;
            case "Right":
                right = isPressed;
                break;
            case "Up":
                up = isPressed;
                break;
            case "Down":
                down = isPressed;
                break;
            case "Jump":
                // Jump works only on a press while the player's height is below 6; releases and
                // presses at 6 or above do nothing.
                if(isPressed && player.getPhysicsLocation().getY()<6.0f){
                    player.jump();
                }
                break;
            case "Play":
                // stop
                List<Spatial> clips = audioNode.getChildren();
                // Stopping every clip first leaves at most the one in view playing.
                for(int i=0; i<clips.size(); i++){
                    AudioNode clip = (AudioNode) clips.get(i);
                    clip.stop();
                }
                // play
                AudioNode a = getNearestAudioNode();
                if(a!=null){
                    a.play();
                }
                break;
            case "Refresh":
                // Deferred to a later update through enqueue, like the first load in simpleUpdate.
                enqueue(() -> {
                    loadDataFromDatabase();
                    return null;
                });                
                break;
        }
    }
    
    @Override
    public void simpleUpdate(float tpf) {
        // move player
        camDir.set(cam.getDirection()).multLocal(0.25f);
        // Forward is scaled to 0.25 and sideways to 0.2; these lengths set how far the player
        // walks per physics step.
        camLeft.set(cam.getLeft()).multLocal(0.2f);
        walkDirection.set(0, 0, 0);
        if (left) {
            walkDirection.addLocal(camLeft);
        }
        if (right) {
            // negate returns a new vector, so camLeft and camDir stay unchanged; holding left with
            // right, or up with down, cancels to zero.
            walkDirection.addLocal(camLeft.negate());
        }
        if (up) {
            walkDirection.addLocal(camDir);
        }
        if (down) {
            walkDirection.addLocal(camDir.negate());
        }
        player.setWalkDirection(walkDirection);
        // The camera follows the player's physics location, so the view sits at the sphere's
        // centre.
        cam.setLocation(player.getPhysicsLocation());
        // update sky
        sky.rotate(0f, 0.00025f, 0f);
        // load from DB
        if(dbLoaded==false){
            // Counted in frames: at the configured 60 frames per second, 50 frames is about 0.83
            // seconds, and the LOADING text is drawn over them before the load stalls the render
            // thread it runs on.
            counter++;
            if(counter>=50){
                enqueue(() -> {
                    // this will run in main thread always
                    loadDataFromDatabase();
                    // Runs in the same queued task, so the text clears only after the slides are
                    // built.
                    hudText.setText("");
                    return null;
                });
                // Set as soon as the task is queued, so later frames do not queue it again while
                // it waits.
                dbLoaded = true;
            }
        }
    }

    @Override
    public void destroy(){
        // stop audio nodes first
        List<Spatial> clips = audioNode.getChildren();
        // Clips are stopped before the context is destroyed below.
        for(int i=0; i<clips.size(); i++){
            AudioNode clip = (AudioNode) clips.get(i);
            clip.stop();
        }
        rootNode.detachAllChildren();
        getContext().destroy(true);
        super.destroy();
        // Ends the JVM once jME3 has shut down.
        System.exit(0);
    }
    
}
