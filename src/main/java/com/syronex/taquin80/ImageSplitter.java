package com.syronex.taquin80;

import static com.syronex.taquin80.GameConstants.gridSize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

class ImageSplitter {

    /**
     * Splits an image into a list of tiles.
     * @param filename filename of the image that must be split up
     * @param size width and height in pixels of the resized image
     * @return the list of tiles, or null if the file doesn't exist
     */
    ArrayList<Bitmap> splitImage(String filename, int size) {

        // Only the file's existence is checked before decoding.
        if(!(new File(filename)).exists()) return null;

        // Decode the file
        Bitmap imageBm = BitmapFactory.decodeFile(filename, new BitmapFactory.Options());

        // Resize it
        imageBm = Bitmap.createScaledBitmap(imageBm, size, size, false);

        // Fill the images list
        ArrayList<Bitmap> images = new ArrayList<>(gridSize*gridSize);
        int x = 0;
        int y = 0;
        // Tiles are square. When size is not a multiple of gridSize, leftover pixels at the right
        // and bottom are dropped: size 1000 on a 3x3 grid gives 333-pixel tiles and one unused
        // pixel column.
        int tileSize = imageBm.getWidth() / gridSize;

        // Tiles are stored row by row, so index i*gridSize+j is row i, column j.
        for (int i = 0; i < gridSize; i++) {
            x = 0;
            for (int j = 0; j < gridSize; j++) {
                Bitmap m = Bitmap.createBitmap(imageBm, x, y, tileSize, tileSize);
                images.add(m);
                x += tileSize;
            }
            y += tileSize;
        }
        return images;
    }
}
