/*
 * Builds map tiles by stacking two image layers, a background and a foreground, for each tile
 * position. Each layer has its own disk cache. getTile wraps the x index and calls fillTile. When
 * both layers are already on disk, fillTile merges them at once. Otherwise it marks the tile as
 * loading, queues it by priority and submits a TileRunner to a lazily created thread pool. The
 * runner takes a queued tile, downloads the missing layers and caches their bytes. It then merges
 * the layers and publishes the image on the Swing event thread, while a shared URL set keeps two
 * runners from handling the same tile together.
 */
package org.jdesktop.swingx.mapviewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.jdesktop.swingx.mapviewer.util.GeoUtil;

public class DoubleCachedTileFactory extends TileFactory {
	private static final Log log = LogFactory.getLog(DoubleCachedTileFactory.class);
	private static final void log(String logStr) {
	}
	
	private static final void error(String logStr, Throwable e) {
		log.error(logStr, e);
	}

	private int             threadPoolSize = 4;
    private ExecutorService threadPool;
	
    /**
     * URLs that a runner is currently handling; every access synchronizes on the set itself.
     */
    private Set<String> processingURL = new HashSet<String>();
    
    private FSTileCache cache;
    private FSTileCache cache2;
    
    public DoubleCachedTileFactory(DoubleTileFactoryInfo info, File cacheFolder, File cacheFolder2) {
        super(info);
        cache = new FSTileCache(cacheFolder);
        cache2 = new FSTileCache(cacheFolder2);
    }


    @Override
    public Tile getTile(int x, int y, int zoom) {
        return getTile(x, y, zoom, true);
    }

    /**
     * Eager requests get High priority and others Low, which decides their order in tileQueue.
     */
    private Tile getTile(int tpx, int tpy, int zoom, boolean eagerLoad) {
        // wrap the tiles horizontally --> mod the x with the max width
        // and use that
        int tileX = tpx;
        int numTilesWide = (int) getMapSize(zoom).getWidth();
        if (tileX < 0) {
            // Negative x wraps from the right edge, e.g. with 4 tiles wide, -1 gives 4-1=3 and -4
            // gives 4-0=4, which the next modulo turns into 0.
            tileX = numTilesWide - (Math.abs(tileX) % numTilesWide);
        }
        tileX = tileX % numTilesWide;
        int tileY = tpy;

        String url = getInfo().getTileUrl(tileX, tileY, zoom);
        Tile.Priority priority = Tile.Priority.High;
        if (!eagerLoad) {
            priority = Tile.Priority.Low;
        }
        Tile tile = null;
        // Out-of-range tiles get a Tile with no URL or factory and are never loaded.
        if (!GeoUtil.isValidTile(tileX, tileY, zoom, getInfo())) {
            tile = new Tile(tileX, tileY, zoom);
        } else {
            tile = new Tile(tileX, tileY, zoom, url, priority, this);
            fillTile(tile);
        }
        
        return tile;
    }

    /**
     * Fills the tile with the merged image if both layers are cached on disk,
     * else schedules the download of the missing layers
     * @param tile
     */
    private void fillTile(Tile tile) {
    	log("ASK tile="+tile.getURL());
        try {
			BufferedImage backGroundImg = cache.get(getURI(tile), tile.getX(), tile.getY(), tile.getZoom());

			// The foreground address comes from getTileUrl2, so the info must be a
			// DoubleTileFactoryInfo or this cast throws.
			BufferedImage foregroundImg =cache2.get(new URI(((DoubleTileFactoryInfo)getInfo()).getTileUrl2(tile.getX(), tile.getY(), tile.getZoom())), tile.getX(), tile.getY(), tile.getZoom());
		
			if (backGroundImg != null && foregroundImg != null) {
				tile.image = new SoftReference<BufferedImage>(merge(backGroundImg, foregroundImg));
				tile.setLoaded(true);
			} else {
				// The flags record which layers were missing; the runner checks both caches again
				// before downloading.
				startLoading(tile, backGroundImg==null, foregroundImg==null);
			}
        } catch(URISyntaxException e) {
        	e.printStackTrace();
        }
    }

    private BufferedImage merge(BufferedImage backGroundImg, BufferedImage img) {
    	// Draws the foreground over the background at the origin, so the background image itself
    	// is changed and returned.
    	backGroundImg.getGraphics().drawImage(img, 0, 0, null);
    	return backGroundImg;
    }
    
    /**
     * High-priority tiles come out before Low ones; tiles of equal priority compare as 0, so their
     * order among themselves is not fixed.
     */
    private BlockingQueue<Tile> tileQueue = new PriorityBlockingQueue<Tile>(5,new Comparator<Tile>() {
		public int compare(Tile o1, Tile o2) {
			if (o1.getPriority()==Tile.Priority.Low &&
					o2.getPriority()==Tile.Priority.High)
				return 1;
			else if (o1.getPriority() == Tile.Priority.High && o2.getPriority() == Tile.Priority.Low)
				return -1;
			else 
				return 0;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj==this)
				return true;
			else
				return false;
		}
    });
    
    
    
    /**
     * The pool is created on first use with threadPoolSize daemon threads at minimum priority, so
     * pending downloads never keep the JVM alive.
     */
    protected synchronized ExecutorService getService() {
        if (threadPool == null) {
            threadPool = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
                private int count = 0; // the number of threads created so far
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "tile-pool-" + count++);
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return threadPool;
    }

    /**
     * Sets the size of the thread pool. Only takes effect if set before
     * the thread pool is first used.
     * @param size int size of the threadpool. Must be greater than 0
     */
    public void setThreadPoolSize(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size invalid: " + size + ". The size of the threadpool must be greater than 0.");
        }
        this.threadPoolSize = size;
    }

    @Override
    protected void startLoading(Tile tile) {
    	fillTile(tile);
    }
    /**
     * isLoading stops a second request for the same Tile object; different Tile objects for one
     * URL are filtered later through processingURL.
     */
    private synchronized void startLoading(Tile tile, boolean downloadBackground, boolean downloadForeground) {
        if (tile.isLoading()) {
            log("already loading. bailing");
            return;
        }
        tile.setLoading(true);

        try {
        	// The tile goes onto the shared queue and a runner is submitted for it, but the runner
        	// takes whatever tile is at the head of the queue.
        	tileQueue.put(tile);
            getService().submit(createTileRunner(tile, downloadBackground, downloadForeground));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }

    protected Runnable createTileRunner(Tile tile, boolean downloadBackground, boolean downloadForeground) {
        return new TileRunner(downloadBackground, downloadForeground); 
    }

    protected URI getURI(Tile tile) throws URISyntaxException {
        if (tile.getURL() == null) {
            return null;
        }
        return new URI(tile.getURL());
    }

    /** The Default Tile Runner */
    private class TileRunner implements Runnable {
    	private TileRunner(boolean downloadBackground, boolean downloadForeground) {
    		this.downloadBackground = downloadBackground;
    		this.downloadForeground = downloadForeground;
    	}
    	boolean downloadBackground;
    	boolean downloadForeground;
    	

		private volatile byte number;
		private final byte[] offsets = new byte[] {
		    0, 1, 2, 3, 4, 5 , 6, 7
		};

		public void run() {
			// remove() takes the highest-priority tile, which may differ from the tile that caused
			// this runner to be submitted.
			Tile tile = tileQueue.remove();
        	
			//Check in case that the same tile is added too
			// many times
			int trys = 1;
			synchronized(processingURL) {
	        	// If another runner already has this URL, the tile is only unmarked as loading and
	        	// left unloaded.
	        	if (processingURL.contains(tile.getURL())) {
	        		tile.setLoading(false);
	         	   return;
	        	}
	        	else 
	        		processingURL.add(tile.getURL());
			}

        	while (!tile.isLoaded() && trys > 0) {
				log("Begin TileRunner tile="+tile.getURL());
				try {
					//Delay each tile by a per-tile offset so that the downloads are staggered
			    	byte j = 0;
			    	// Delay example: x=3, y=9 gives (9-3-4)%8=2, a 6 s sleep; x=2, y=1 gives -1,
			    	// raised to 7, a 21 s sleep.
			    	if (tile.getX() % 2 == 1) {
				    	int i = (tile.getY()-tile.getX() -4) % 8;
	
				    	if (i<0) i += 8;
				    	j = offsets[i];
			    	} else {
				    	int i = (tile.getY()-tile.getX() ) % 8;
	
				    	if (i<0) i += 8;
				    	j = offsets[i];
			    	}
			    	// When the slot equals the previous runner's value it moves up by one, e.g. 7
			    	// becomes 8 and sleeps 24 s.
			    	if (j==number)
			    		number = ++j;
			    	else 
			    		number = j;
			    	
			    	System.out.println("j="+j);
			    	Thread.sleep(j*3000);

		        	System.out.println(tile.getURL());
		        	BufferedImage backgroundImg = null;
		        	BufferedImage foregroundImg = null;
		        	
		        	URI backgroundURI = getURI(tile); 
		        	URI foregroundURI = new URI(((DoubleTileFactoryInfo)getInfo()).getTileUrl2(tile.getX(), tile.getY(), tile.getZoom()));
		        	
		        	backgroundImg =cache.get(backgroundURI, tile.getX(), tile.getY(), tile.getZoom());
					foregroundImg =cache2.get(foregroundURI, tile.getX(), tile.getY(), tile.getZoom());

					if (backgroundImg==null) {
			        	// The raw downloaded bytes are decoded for display and written unchanged
			        	// to the disk cache.
			        	byte[] bimg = cacheInputStream(backgroundURI.toURL());
				        backgroundImg = GraphicsUtilities.loadCompatibleImage(new ByteArrayInputStream(bimg));
				        cache.put(backgroundURI, tile.getX(), tile.getY(), tile.getZoom(), bimg);		
				    }
					if (foregroundImg==null) { 
			        	byte[] fimg = cacheInputStream(foregroundURI.toURL());
			        	foregroundImg = GraphicsUtilities.loadCompatibleImage(new ByteArrayInputStream(fimg));
			        	cache2.put(foregroundURI, tile.getX(), tile.getY(), tile.getZoom(), fimg);
		        	}

		        	
		       	    if (backgroundImg != null && foregroundImg != null) {
		        	// The URL is released before merging so later requests for it are no longer
		        	// turned away.
		        	synchronized(processingURL) {
		        		processingURL.remove(tile.getURL());
		        	}
			    	final BufferedImage i = merge(backgroundImg, foregroundImg);
		        	// The image and loaded flag are set on the event thread, and this runner waits
		        	// until that is done.
		        	SwingUtilities.invokeAndWait(new Runnable() {
		        		public void run() {
						    tile.image = new SoftReference<BufferedImage>(i);
							tile.setLoaded(true);
							log("setLoaded tile="+tile.getURL() + " loaded="+true);
		        		}
		        	});
		       	    } else {
		        		log("error loading: " + backgroundURI);
		        		log("Failed to load: " + backgroundURI);
						trys--;
						if (trys == 0) {
							synchronized(processingURL) {
								processingURL.remove(tile.getURL());
							}
						}
		       	    }
				} catch (Throwable e) {
					error("Failed to load a tile at url: "+tile.getURL()+", retrying",e);
					System.err.println("Failed to load a tile at url: "+tile.getURL());
					e.printStackTrace();
					// The error is stored on the tile and announced as a loadingError property
					// change on the event thread.
					Object oldError = tile.getError();
					tile.setError(e);
					tile.firePropertyChangeOnEDT("loadingError", oldError, e);
					trys--;
					if (trys == 0) {
    		        	synchronized(processingURL) {
				    		processingURL.remove(tile.getURL());
				    	}
						// did not work on the last try so fire an unrecoverable error
						if (trys == 0)
						tile.firePropertyChangeOnEDT("unrecoverableError", null, e);
					}
				}
			}
			// Runs after success or failure so that a later request can start loading this tile
			// again.
			tile.setLoading(false);
		}
		
		@SuppressWarnings("restriction")
		private byte[] cacheInputStream(URL url) throws IOException {
			// Sets a JVM-wide system property, so it affects every URL connection made after this
			// call.
			System.setProperty("http.agent", "Mozilla/6.0");
			
			log("cacheInputStream url="+url);

				// Reads the whole response into memory in 256-byte chunks, and closes the stream
				// even when reading fails.
				InputStream ins = url.openStream();
				try {
	        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
	        	byte[] buf = new byte[256];
	        	while (true) {
	        		int n = ins.read(buf);
	        		if (n==-1)
	        			break;
	        		bout.write(buf,0,n);
	        	}
	        	log("cacheInputStream downloaded bout.toByteArray().length="+bout.toByteArray().length);
				return bout.toByteArray();
				} finally {
					ins.close();
				}
        }


    }
}
