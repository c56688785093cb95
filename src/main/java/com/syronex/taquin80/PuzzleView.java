package com.syronex.taquin80;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * Draws and drives the sliding puzzle on a SurfaceView. Touches and buttons arrive on the UI
 * thread. Shuffling, moves, resets, help and sound playback run on short-lived worker threads that
 * share this object's fields. The surface is drawn from both kinds of thread through redraw().
 */
public class PuzzleView implements SurfaceHolder.Callback, Runnable, TopTrackPlayer.TrackListener
{
   private SurfaceView surfaceView;      /** Surface view object where we draw puzzle squares */
   private TextView percentText;         /** Percent value showing the progression of the puzzle */
   private SurfaceHolder holder;         /** Surface holder of "surface_view" widget. This object
                                         lets us capture and draw on surface view */
   private ArrayList<TileView> squares;  /** Array of objects representing puzzle squares */
   /**
    * Invariant: a permutation of 0..gridSize²-1, where slot i holds tile id positions[i].
    * isStateValid rejects anything else.
    */
   private short[] positions;            /** Array of square identifiers stored in squares array.
                                         It's used to keep the order of the squares in the puzzle after
                                         shuffling and to load in right order the squares in array
                                         after restoring the application state. */
   private float squareSize;             /** The size in pixels of one square constructing the puzzle */
   /**
    * Set on the UI thread and then read by the MOVE worker thread.
    */
   private TileView selectedSquare;      /** Pointer on the square we selected by touching on the phone screen */
   private int boardPixelSize;           /** Width and height of the puzzle area expressed in pixels */
   private SoundManager soundPlayer;     /** Instance of SoundManager used for loading and playing the
                                         solution */
   private ImageSplitter imageLoader;    /** Instance of ImageSplitter used to break-up the puzzle image into
                                         several pieces */
   private int playDuration;             /** Duration of the reading of all the sound sequences composing
                                         the solution */
   private int solvedDuration;           /** Sum of the durations of all sound sequences, used for the
                                         animation played once the puzzle is solved */
   private String musicLink;             /** String corresponding to a link to a music composition or album */
   private ObjectAnimator progressAnimator;  /** Instance of animation object that moves the progress bar */
   private ProgressBar progressBar;      /** Horizontal bar showing the progression of sound playing */
   private ProgressBar loadingBar;       /** Progress indicator shown while a puzzle is being loaded */
   private Thread touchThread;           /** Thread we start when touching the screen to check for long press */
   /**
    * Taken on ACTION_DOWN and used both for the move on release and by the long-press thread.
    */
   private float touchX, touchY;         /** Position where we touch the surface_view with a finger */
   private Thread workerThread;          /** Thread doing the long running actions of the puzzle */
   private ImageButton button;           /** Button we blink when the puzzle is not initialized */
   /**
    * Written only on the UI thread by the animator listeners and cancelProgressAnimation.
    */
   private boolean progressRunning;      /** Boolean that is set to true when the progress bar animation
                                         is started */
   private boolean longPressing;         /** Boolean variable that is set to true when a long press is detected
                                         in order to ignore the touch event when the long press is released */
   private TextSwitcher textSwitcher;    /** Textual hint used to display the name of the puzzle after solving it */
   private Activity activity;            /** Calling activity instance, used to run code on the UI thread */
   private String soundName;             /** Unique file name of the sound file associated to the puzzle.
                                         This file is located in the application locale storage */
   private String imageName;             /** Unique file name of the image associated to the puzzle.
                                         This file is located in the application locale storage */
   private String puzzleName;            /** Name of the puzzle */
   private String solutionPath;          /** Absolute path on the phone storage of the solution. This is
                                         a concatenation of file name "soundName" and of the absolute
                                         application data folder path */
   private int userShuffleCount;         /** Number of shuffle moves the user wants to apply when shuffling
                                         squares of the puzzle. The smaller this number is the easier the puzzle
                                         becomes. */
   private int minMoves;                 /** Number of moves to solve the puzzle as computed by the PuzzleSolver class */
   private ArrayList<TileView> moveHistory;   /** Move history we use to reconstruct the state of the puzzle after
                                              moving squares */
   private PuzzleAction pendingAction;   /** Action that is applied to the puzzle by the worker thread. Some
                                         actions like squares shuffle sequence or playing all sound sequences
                                         one after the other take some time and are executed in a separate thread */
   private TopTrackPlayer soundBank;     /** Class managing the retrieving of the puzzle sound clips */
   private PuzzleState state;            /** Current state of the puzzle */

   /** Array of possible puzzle states */
   private enum PuzzleState
   {
      /**
       * Constants are persisted by ordinal in saveState and read back by index in restoreState.
       * Reordering them, or inserting one before an existing constant, changes the meaning of
       * saved preferences.
       */
      NOT_INITIALIZED,           /* Nothing is set regarding the puzzle. Sounds and images are not loaded. */
      SHUFFLING,                 /* Square shuffling is being done */
      READY,                     /* Puzzle is ready to play. Sounds and figures are loaded */
      BUSY,                      /* Either a square is moved, the moves are undone or a short sound clip is
                                 played after a long press */
      BUSY_DISPLAYING_HELP,      /* The figures covered by the sound waves are displayed one by one */
      BUSY_PLAYING_SOUNDS,       /* All sounds are played one after the other */
      BUSY_LOADING_PUZZLE,       /* A new puzzle is being loaded */
      BUSY_DISPLAYING_IMAGE,     /* The solution image is unveiled */
      SOLVED                     /* The solution image is entirely displayed */
   };

   /** Array of actions that can be applied to the puzzle by the worker thread */
   private enum PuzzleAction
   {
      NONE,                      /* No action at all. We wait for a button click */
      SHUFFLE,                   /* Shuffling the squares */
      MOVE,                      /* Moving the square we selected by a touch */
      DISPLAY_FIGURES,           /* Covered square figures are displayed one by one */
      PLAY_SOUNDS,               /* All sound sequences are played one after the other */
      CHECK_FOR_LONG_PRESS,      /* We start a timer to see if we keep our finger pushed longer than a given
                                 threshold */
      MANAGE_LONG_PRESS,         /* We play a sound when we have a push that lasts longer than a given threshold */
      RESET_PUZZLE               /* We undo all the moves we did on the puzzle */
   };

   /** Constructor of the PuzzleView class
    * @param activ : pointer on the calling activity
    * @param context : pointer on the context of the calling activity
    * @param view : surface view object where puzzle squares are drawn
    * @param text : text view used to display the progression percent of the puzzle
    * @param bar : horizontal progress bar showing the progression of sound playing
    * @param button : button blinked when no puzzle is loaded
    * @param switcher : text switcher used to show the name of the puzzle
    * @param load_bar : progress indicator shown while a puzzle is being loaded */
   PuzzleView( Activity activ,
               Context context,
               SurfaceView view,
               TextView text,
               ProgressBar bar,
               ImageButton button,
               TextSwitcher switcher,
               ProgressBar load_bar )
   {
      /** Copies of widget handlers we retrieved in the main activity */
      activity = activ;
      surfaceView = view;
      percentText = text;
      progressBar = bar;
      textSwitcher = switcher;
      loadingBar = load_bar;
      this.button = button;

      // activity must be assigned first, because the text is set through runOnUiThread.
      setPercentText( "100%" );

      progressRunning = false;
      longPressing = false;
      pendingAction = PuzzleAction.NONE;

      /** Allocation of the array we use to keep the list of square identifiers in
       * the right order, ie the identifiers they are currently assigned to */
      positions = new short[GameConstants.gridSize * GameConstants.gridSize];

      /// Create the SoundManager class we use to play sounds
      soundPlayer = new SoundManager();

      /// Create the ImageSplitter class we use to split the puzzle image into several pieces
      imageLoader = new ImageSplitter();

      /// Create TopTrackPlayer class that is used to retrieve sound pieces composing the solution
      soundBank = new TopTrackPlayer( activity, context, this );

      /// Define a listener that is called each time the user touches the surface view
      surfaceView.setOnTouchListener( new View.OnTouchListener() {
         @Override
         public boolean onTouch( View v, MotionEvent event )
         {
            return handleTouch( event );
         }
      } );

      /// Create an array container for squares
      squares = new ArrayList<>();

      /// Create an array container for the moves history
      moveHistory = new ArrayList<>();

      /// Clear the text switcher that is used to display the name of the puzzle
      clearStatusText();

      /// Adds a callback interface to the SurfaceHolder to know when it has been created
      /// or destroyed, etc. Once we are notified of this, it is safe to start drawing on
      /// the surface.
      holder = surfaceView.getHolder();
      // resetState comes last because it fills positions, which must already be allocated.
      holder.addCallback( this );
      resetState();
   }

   /** Get the object that is marked as empty in the puzzle board */
   private TileView getEmptySquare()
   {
      /** We first look for the square that is marked as empty in the list of squares */
      for ( TileView square : squares )
      {
         // The fallback is the last element of the list.
         if ( square.isLastTile() )
            return square;
      }

      /** In case none found, we return the last element in the squares array */
      return squares.get( squares.size() - 1 );
   }

   /** Compute the minimal number of squares the user needs to move from the current state to get back to
    * the solved state */
   private int computeMinMoves()
   {
      /** Build the position array we need to give to PuzzleBoard and PuzzleSolver classes */
      int position[][] = new int[GameConstants.gridSize][GameConstants.gridSize];

      /** We build a table where each element can be either 0 or the square number we retrieve
       * from our array of squares. The empty square is identified with value 0. */
      for ( int i = 0; i < GameConstants.gridSize; i++ )
         for ( int j = 0; j < GameConstants.gridSize; j++ )
         {
            // Slots are row-major: slot i*gridSize + j is row i, column j.
            TileView square = getSquare( i * GameConstants.gridSize + j );
            // The solver's encoding is 0 for the empty square and id + 1 for the others. For
            // example, tile id 0 becomes 1.
            int number = square.isLastTile() ? 0 : square.getIndex() + 1;

            position[i][j] = number;
         }

      // Returns -1 when the solver's isSolved() reports false; otherwise returns its solution
      // depth.
      PuzzleBoard board = new PuzzleBoard( position );
      PuzzleSolver solver = new PuzzleSolver( board );

      /// Check if the current position is solvable or not. If this is not the case, return -1.
      if ( !solver.isSolved() )
         return -1;

      /// The current position is solvable, return the minimal number of moves to get to the solution position
      return ( solver.getSolutionDepth() );
   }

   /** Return the progression percent of the puzzle. This percent is re-calculated when squares are moved. */
   private int getProgressPercent()
   {
      /** Compute the minimal number of moves needed to solve the puzzle with the new state of the puzzle */
      int nbMoves = computeMinMoves();
      // The percentage is how much of the distance measured after shuffling has been covered. For
      // example, minMoves 20 and nbMoves 5 gives (20 - 5) * 100 / 20 = 75. minMoves 0 or nbMoves
      // at or above minMoves gives 0, which also avoids dividing by zero.
      int percent = 0;

      /** Check if no error happened */
      if ( minMoves != 0 && nbMoves < minMoves )
         percent = ( minMoves - nbMoves ) * 100 / minMoves;

      return percent;
   }

   /** Get the index the square occupies in the "squares_array" array */
   private int indexOfTile( TileView tile )
   {
      return ( squares.indexOf( tile ) );
   }

   /** Get pointer on square we request from its location in the array of squares */
   private TileView getSquare( int index )
   {
      return ( squares.get( index ) );
   }

   /** Return the coordinates of the top left corner of a given square */
   private PointF positionOfTile( TileView tile )
   {
      int index = squares.indexOf( tile );

      return ( getPositionForIndex( index ) );
   }

   /** Return the position in screen coordinates of the top left corner of the item of index "i"
    * in the puzzle  */
   private PointF getPositionForIndex( int index )
   {
      // Cells are squareSize + 0.5 apart, offset by 0.5. With a 400 px board and gridSize 4,
      // squareSize is 100, and index 6 (column 2, row 1) starts at x = 100.5 * 2 + 0.5 = 201.5, y
      // = 100.5 * 1 + 0.5 = 101.
      float pixel_x = ( squareSize + 0.5f ) * ( index % GameConstants.gridSize ) + 0.5f;
      float pixel_y = ( squareSize + 0.5f ) * ( index / GameConstants.gridSize ) + 0.5f;

      return new PointF( pixel_x, pixel_y );
   }

   /** Searches the square that contains the point given by x and y coordinates */
   private TileView findSquareAt( float x, float y )
   {
      /** We iterate trough all the squares and check if the give x and y coordinates lie within the
       * top left to bottom right corners of the square */
      for ( TileView square : squares )
      {
         PointF pixel_koord = positionOfTile( square );

         // Bounds are inclusive. A point in the half-pixel gap between cells, or outside the
         // board, matches no square and null is returned.
         if ( x >= pixel_koord.x && x <= pixel_koord.x + squareSize && y >= pixel_koord.y && y <= pixel_koord.y + squareSize )
            return square;
      }

      return null;
   }

   /** Check if the current state is valid or not */
   private boolean isStateValid()
   {
      /** Return false if the state is not one of the possible states */
      if ( state != PuzzleState.NOT_INITIALIZED && state != PuzzleState.READY && state != PuzzleState.SOLVED )
         return false;

      /** Check if file names are present and if the minimal number of moves to solve the puzzle is
       * not negative which means we have an impossible position */
      if ( soundName.length() == 0 && state != PuzzleState.NOT_INITIALIZED )
         return false;

      if ( puzzleName.length() == 0 && state != PuzzleState.NOT_INITIALIZED )
         return false;

      if ( musicLink.length() == 0 && state != PuzzleState.NOT_INITIALIZED )
         return false;

      if ( minMoves < 0 )
         return false;

      /** Now check the consistency of the shuffle we apply to squares */
      boolean[] b = new boolean[GameConstants.gridSize * GameConstants.gridSize];

      /** First we set all boolean values to false */
      for ( short i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
         b[i] = false;

      /** We use boolean array "b" to check if all square identifiers are present in positions
       * array. For every i, the variable positions[i] gives us the index of the "b" array we
       * have to set to true. */
      for ( short i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
      {
         // positions must be a permutation of 0..gridSize²-1. Out-of-range values are skipped and
         // duplicates mark the same slot twice, so either case leaves some slot false and the
         // state is rejected.
         if ( positions[i] >= 0 && positions[i] < GameConstants.gridSize * GameConstants.gridSize )
            b[positions[i]] = true;
      }

      /// Finally, we check that all elements in "b" are set to true
      for ( int i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
      {
         if ( !b[i] )
            return false;
      }

      return true;
   }

   /** Check if the state of the puzzle is the solved state. This function is based on the content
    * of squares array, not on the content of the positions array */
   private boolean isSolved()
   {
      /// Check if all squares in square array are on the way for the solved position
      int nbCnt = 0;
      for ( TileView square : squares )
      {
         // The empty square counts too: every slot i, the last one included, must hold the tile
         // with id i.
         if ( square.getIndex() != nbCnt++ )
            return false;
      }

      return true;
   }

   /** Move the selected tile to the empty space */
   private void moveTile( TileView tile, boolean keep_history )
   {
      // dist is the empty slot minus the tile's slot, so a positive value means the gap is to the
      // right or below. Touching the empty square itself, or a square outside its row and column,
      // leaves tile_dir at 0; nothing moves and no history is recorded.
      int index = indexOfTile( tile );
      TileView empty_tile = getEmptySquare();

      /** Compute square distance to the empty tile */
      int dist = tileDistance( tile, empty_tile );

      /** Compute direction and number of squares that need to be shifted */
      int nb_moves = 0;
      int tile_dir = 0;

      ArrayList<TileView> array = new ArrayList<TileView>();

      /// Move within the row ?
      if ( sameRow( tile, empty_tile ) )
      {
         // Row moves step by one slot; column moves step by gridSize slots, and dist / gridSize
         // counts the rows. sameRow is tested first, and both tests hold only when tile and gap
         // are the same square, where dist is 0.
         tile_dir = dist > 0 ? 1 : 0;
         tile_dir = dist < 0 ? -1 : tile_dir;
         nb_moves = Math.abs( dist );
      }
      /// Else move within the column ?
      else if ( sameColumn( tile, empty_tile ) )
      {
         tile_dir = dist > 0 ? GameConstants.gridSize : 0;
         tile_dir = dist < 0 ? -GameConstants.gridSize : tile_dir;
         nb_moves = Math.abs( dist / GameConstants.gridSize );
      }

      /// Create an animation to move the selected square to the empty space
      if ( tile_dir != 0 )
      {
         // empty_index is read before the swaps. Afterwards that slot holds the tile that was
         // nearest the gap, and that tile is the one recorded in the history. Tapping it later
         // slides the same run back into its old place, so RESET_PUZZLE can replay the history
         // entries as ordinary moves.
         int empty_index = indexOfTile( empty_tile );

         /// Fill array list with the squares that need to be moved
         for ( int i = 0; i < nb_moves; i++ )
            array.add( getSquare( i * tile_dir + index ) );

         /** Save pixel position of the first square in array */
         PointF save_square = positionOfTile( array.get( 0 ) );

         /** Start with the square that is the closest to the empty space */
         Collections.reverse( array );

         /// Translate all moved squares
         for ( int i = 0; i < 10; i++ )
         {
            // Ten frames with no pause between them. Each offset is i/10 of a cell from the
            // square's current slot, which does not change until the swaps, so offsets do not
            // accumulate.
            for ( TileView square : array )
            {
               PointF old_pos = positionOfTile( square );
               float coord_x = old_pos.x;
               float coord_y = old_pos.y;

               /** Check if the square moves horizontally or vertically ? */
               if ( Math.abs( tile_dir ) < GameConstants.gridSize )
               {
                  float square_move = Integer.signum( tile_dir ) * ( squareSize + 0.5f ) * i / 10.0f;
                  coord_x = coord_x + square_move;
               }
               else
               {
                  float square_move = Integer.signum( tile_dir ) * ( squareSize + 0.5f ) * i / 10.0f;
                  coord_y = coord_y + square_move;
               }
               square.moveTo( coord_x, coord_y );
            }
            redraw();
         }

         /// End the move animation by placing the squares at their final position
         for ( TileView square : array )
         {
            // The last frame puts each square exactly one cell, plus the 0.5 gap, toward the gap.
            // This is the pixel position of its new slot.
            PointF old_pos = positionOfTile( square );
            float coord_x = old_pos.x;
            float coord_y = old_pos.y;

            if ( Math.abs( tile_dir ) < GameConstants.gridSize )
            {
               float square_move = Integer.signum( tile_dir ) * ( squareSize + 0.5f );
               coord_x = coord_x + square_move;
            }
            else
            {
               float square_move = Integer.signum( tile_dir ) * ( squareSize + 0.5f );
               coord_y = coord_y + square_move;
            }

            square.moveTo( coord_x, coord_y );
         }

         /// Move the empty square to the place of the square we intended to move
         getEmptySquare().moveTo( save_square.x, save_square.y );

         /// Update squares_array after the move
         for ( TileView square : array )
            swapTiles( square, empty_tile );

         /// Update the move history if the parameter allows it
         if ( keep_history == true )
            moveHistory.add( 0, getSquare( empty_index ) );

         // The swaps above go from the tile nearest the gap outwards. In a row [T A _], A is
         // swapped with the gap first, giving [T _ A], then T, giving [_ T A]. Swapping T first
         // would give [_ A T] and then [A _ T], leaving the tiles in the wrong order. The history
         // entry is inserted at the front, so the reset undoes the newest move first.
         updateSquareFlags();
         redraw();
      }
   }

   /** Check if tile1 and tile2 are located in the same column */
   private boolean sameColumn( TileView tile1, TileView tile2 )
   {
      // Same column when both slots have equal remainders modulo gridSize; same row when they have
      // equal quotients.
      int index1 = squares.indexOf( tile1 );
      int index2 = squares.indexOf( tile2 );

      return ( index1 % GameConstants.gridSize == index2 % GameConstants.gridSize );
   }

   /** Check if tile1 and tile2 are located in the same row */
   private boolean sameRow( TileView tile1, TileView tile2 )
   {
      int index1 = indexOfTile( tile1 );
      int index2 = indexOfTile( tile2 );

      return ( index1 / GameConstants.gridSize == index2 / GameConstants.gridSize );
   }

   /** Handle the event we get when touching the phone screen. */
   private boolean handleTouch( MotionEvent event )
   {
      // Every touch is consumed, whatever the state. Only READY starts moves or long-press checks.
      switch ( state )
      {
         /** No puzzle is loaded yet */
         case NOT_INITIALIZED:

            /** Blink the button in order to invite the user to tap on it */
            blinkButton();
            return ( true );

         /** Normal playing state, also reached after the shuffle sequence */
         case READY:

            switch ( event.getAction() )
            {
               case MotionEvent.ACTION_DOWN:

                  /** Save coordinates of the touched point and start a thread to check is the touch is a
                   * long touch or not */
                  touchX = event.getX();
                  touchY = event.getY();

                  longPressing = false;
                  pendingAction = PuzzleAction.CHECK_FOR_LONG_PRESS;
                  // A separate thread waits for the long-press timeout. A release before the
                  // timeout interrupts it.
                  touchThread = new Thread( this );
                  touchThread.start();
                  break;

               // Ending the check thread's sleep makes it return without starting a long-press
               // action. touchThread is the thread started on the matching ACTION_DOWN. A release
               // whose press came in another state (pendingAction not set by that ACTION_DOWN) is
               // ignored.
               case MotionEvent.ACTION_UP:

                  if ( pendingAction != PuzzleAction.CHECK_FOR_LONG_PRESS )
                     break;

                  /** Terminate the thread that was checking whether there was a long press or not */
                  if ( touchThread.isAlive() )
                     touchThread.interrupt();

                  /** In case the long pressing task is not busy, launch the thread to do a move */
                  if ( !longPressing )
                  {
                     // The square is looked up at the ACTION_DOWN coordinates, not where the
                     // finger is lifted.
                     selectedSquare = findSquareAt( touchX, touchY );
                     if ( selectedSquare != null )
                     {
                        state = PuzzleState.BUSY;
                        pendingAction = PuzzleAction.MOVE;
                        workerThread = new Thread( this );
                        workerThread.start();
                     }
                  }
                  break;
            }

            return ( true );

         /** When we are in one of these busy states, releasing the finger from the screen stops the
          * thread that is running. */
         case BUSY_DISPLAYING_HELP:  /** the case where we are displaying figures */
            // Falls through to the next case only for a release while the help thread is alive, so
            // that release interrupts it.
            if ( !workerThread.isAlive() || event.getAction() != MotionEvent.ACTION_UP )
               return ( true );

         case BUSY_PLAYING_SOUNDS:   /** the case where we are playing sound clips */

            if ( workerThread.isAlive() && event.getAction() == MotionEvent.ACTION_UP )
               workerThread.interrupt();

            return ( true );

         /** Touching the screen after solving the puzzle restarts the playing of the solution */
         case SOLVED:

            // Only the release replays the solution; the press itself does nothing.
            if ( event.getAction() == MotionEvent.ACTION_UP )
            {
               startSolvedAnimation( solvedDuration );
               soundPlayer.playMusic( solutionPath );
            }

            return ( true );

         /** In all other states we return true and do not process the touch event */
         default:
            return ( true );
      }
   }

   /** Start a new thread which is going to play all sound sequences, one after the other */
   private void startPlayingSounds()
   {
      // The state is switched before the thread starts, so touches and buttons arriving meanwhile
      // already see the busy state.
      state = PuzzleState.BUSY_PLAYING_SOUNDS;
      pendingAction = PuzzleAction.PLAY_SOUNDS;
      workerThread = new Thread( this );
      workerThread.start();
   }

   /** Start the worker thread that will do the reset of the puzzle by undoing all moves we have done */
   private void startReset()
   {
      state = PuzzleState.BUSY;
      pendingAction = PuzzleAction.RESET_PUZZLE;
      workerThread = new Thread( this );
      workerThread.start();
   }

   /** Load the puzzle images and sound waveforms of the squares */
   private boolean loadPuzzleImage()
   {
      // Loading returns false only when a non-empty square has no waveform. A missing or
      // unsplittable image leaves the squares without pictures but does not fail.
      boolean fallback = false;

      /// Use the default image when the puzzle has no image
      if ( imageName.length() == 0 )
      {
         /// Get a handle on the puzzle default file img and write
         /// it into the application storage
         InputStream input;
         FileOutputStream output;
         int read;
         byte[] buffer = new byte[1024];

         String destFile = getPuzzleFilePath( "defaultImg.png" );

         try
         {
            input = activity.getResources().openRawResource( R.raw.default_img );
            output = new FileOutputStream( destFile );

            try
            {
               // read() returns -1 at end of stream, which ends the copy.
               while ( ( read = input.read( buffer ) ) > 0 )
                  output.write( buffer, 0, read );
            }
            finally
            {
               input.close();
               output.close();
            }

            // Only a complete copy switches the puzzle to the default image. Otherwise imageName
            // stays empty and splitting is skipped.
            fallback = true;
         }
         catch ( IOException e )
         {
            fallback = false;
         }

         /// Set variable "imgName" to the name of default file name
         if ( fallback )
            imageName = "defaultImg.png";
      }

      /// Split the puzzle image into different pieces
      if ( imageName.length() != 0 )
      {
         /// Split puzzle image into small rectangles. These rectangles are then displayed within
         /// each square in this same order.
         ArrayList<Bitmap> subPieces = imageLoader.splitImage( getPuzzleFilePath( imageName ), boardPixelSize );

         // Pieces are chosen by tile id, not by slot, so each tile keeps its own piece wherever it
         // stands.
         if ( subPieces != null )
         {
            /// Store the small parts of the image into the different squares including
            /// the empty one as well
            for ( TileView square : squares )
               square.setImage( subPieces.get( square.getIndex() ) );
         }
      }

      /** Get the waveform samples of each square and find the minimum and maximum sample values */
      short nMin = 32767;
      // Start from the opposite ends of the short range, so the first sample always replaces both.
      short nMax = -32768;

      for ( TileView square : squares )
      {
         /// No need to create a sound sequence for the empty square
         if ( square.isLastTile() )
            continue;

         /// Get sound wave samples associated to the given sound sequence
         short samples[] = soundPlayer.getWaveform( square.getIndex() );

         // A missing waveform aborts at once. Squares handled before this one keep the samples
         // already set.
         if ( samples != null )
         {
            for ( short sample : samples )
            {
               if ( sample < nMin )
                  nMin = sample;
               if ( sample > nMax )
                  nMax = sample;
            }
         }
         else
            return false;

         square.setSamples( samples );
      }

      /// Now we know the maximum and minimum sample values and can create the waveform
      /// that is drawn on each square
      for ( TileView square : squares )
      {
         /// No need to create a sound sequence for the empty square
         if ( square.isLastTile() )
            continue;

         // Every waveform is scaled with the same minimum and maximum, so amplitudes compare
         // across squares.
         square.buildWaveform( nMin, nMax );
      }

      /** Return status OK */
      return true;
   }

   /** Reset the application, for example, when we start the application for the first
    * time. This method also resets all values that restoreState is trying to copy from a storage */
   private void resetState()
   {
      /** Reset current state that is waiting for sounds and images to be loaded */
      state = PuzzleState.NOT_INITIALIZED;

      /** Set all names and minimum moves count to initial state */
      soundName = "";
      imageName = "";
      puzzleName = "";
      musicLink = "";
      // Also resets positions to the identity order, so a state rejected by isStateValid is not
      // reused.
      minMoves = 0;

      /** Clear the percent text value */
      setPercentText( "100%" );

      /** Set positions array to the initial state when nothing is shuffled */
      for ( short i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
         positions[i] = i;
   }

   /** Build the absolute path of the solution sound file in the application data folder */
   private void setSolutionPath( String name )
   {
      /** Create a file descriptor and keep its absolute path */
      File appDir = activity.getDir( "puzzle", Context.MODE_PRIVATE );
      // getDir creates the private directory if needed. Solution and images share it with
      // getPuzzleFilePath.
      solutionPath = new File( appDir, name ).getAbsolutePath();
   }

   /** Update the "draw_squares" value depending on the state of the puzzle:
    * 1/ when the state of the puzzle is not yet loaded or created (ie the state is NOT_INITIALIZED) the
    * squares are all set to FIGURE_HATCHED except the empty square which is set to INVISIBLE.
    * 2/ when the puzzle is ready, the squares are all set to show the sound wave except the empty square;
    * while busy, they show the figure
    * 3/ when the puzzle is solved or the application displays one by one all small images in right order,
    * all squares are set to the SHOW_IMG state */
   private void updateSquareVisuals()
   {
      switch ( state )
      {
         case NOT_INITIALIZED:
            for ( TileView tile : squares )
               tile.setStyle( tile.isLastTile() ? GameConstants.SquareState.SQUARE_INVISIBLE : GameConstants.SquareState.SQUARE_SHOW_FIGURE_HATCHED );
            break;

         case READY:
            for ( TileView tile : squares )
               tile.setStyle( tile.isLastTile() ? GameConstants.SquareState.SQUARE_INVISIBLE : GameConstants.SquareState.SQUARE_SHOW_SOUND_WAVE );
            break;

         case BUSY_DISPLAYING_IMAGE:
         case SOLVED:
            for ( TileView tile : squares )
               tile.setStyle( GameConstants.SquareState.SQUARE_SHOW_IMG );
            break;

         case SHUFFLING:
         case BUSY:
         case BUSY_DISPLAYING_HELP:
         case BUSY_PLAYING_SOUNDS:
         case BUSY_LOADING_PUZZLE:
            for ( TileView tile : squares )
               tile.setStyle( tile.isLastTile() ? GameConstants.SquareState.SQUARE_INVISIBLE : GameConstants.SquareState.SQUARE_SHOW_FIGURE );
            break;
      }
   }

   /** Display the puzzle name */
   private void showPuzzleName( final String text )
   {
      // Called from worker threads, so the widget is updated on the UI thread.
      activity.runOnUiThread( new Runnable() {
         @Override
         public void run()
         {
            textSwitcher.setSelected( true );
            textSwitcher.setText( text );
         }
      } );
   }

   /** Shuffle the order of squares that the user is facing. The number of shuffle moves is given
    * as parameter */
   private void shuffleSquares( int shuffleCount )
   {
      /** Move successively a square to the empty square position, alternately
       * along the row or along the column the empty square belongs to */
      ArrayList<TileView> array = new ArrayList<TileView>();
      // Seeded from the clock, so each shuffle differs.
      Random randomizer = new Random( System.currentTimeMillis() );
      // The parameter is the number of shuffle moves. With 25 moves the unit is 4 and the last
      // move shows 0%. With 30 the unit is 3 and the last move shows 10%, which SHUFFLE then
      // replaces with 0%. A count of 0 divides by zero; the picker allows only 2 to 50.
      int progressUnit = 100 / shuffleCount;

      for ( int i = 0; i < shuffleCount; i++ )
      {
         array.clear();

         /** Get the empty square position and add all squares that either stand
          * in the row or column of the empty square */
         TileView empty_square = getEmptySquare();

         // Even moves pick from the gap's row and odd moves from its column, so one move never
         // directly undoes the previous one. With gridSize of at least 2 there is always a
         // candidate.
         for ( TileView square : squares )
         {
            if ( !square.isLastTile() )
            {
               /** Find the squares we may exchange with the empty square. These squares
                * either stand along the same row or along the same column */
               if ( ( sameRow( square, empty_square ) && i % 2 == 0 ) || ( sameColumn( square, empty_square ) && i % 2 == 1 ) )
                  array.add( square );
            }
         }

         /** Move the randomly selected square into the empty space and update percent counter */
         int index = randomizer.nextInt( array.size() );
         // Shuffle moves are not recorded, so a reset stops at the shuffled position.
         moveTile( array.get( index ), false );
         setPercentText( String.format( Locale.US, "%d%%", 100 - ( i + 1 ) * progressUnit ) );
      }
   }

   /** Start the worker thread that displays the covered figures one by one */
   private void startDisplayingFigures()
   {
      state = PuzzleState.BUSY_DISPLAYING_HELP;
      pendingAction = PuzzleAction.DISPLAY_FIGURES;
      workerThread = new Thread( this );
      workerThread.start();
   }

   /** Open a dialog that is used to get the user number of shuffles made when shuffling the puzzle */
   private void openShuffleDialog()
   {
      showShuffleCountPicker();
   }

   /** Start an animation by which the progress bar goes from 0 to its maximum value during
    * the given duration */
   private void startSolvedAnimation( final int duration )
   {
      // Animators and views are touched only on the UI thread because this is also called from
      // worker threads. On the UI thread runOnUiThread runs at once, so the nested
      // cancelProgressAnimation completes before the new animator is created.
      activity.runOnUiThread( new Runnable() {
         @Override
         public void run()
         {
            /** Cancel any progression bar animation */
            cancelProgressAnimation();

            /** Create the animation that is applied to the progress bar */
            progressAnimator = ObjectAnimator.ofInt( progressBar, "progress", 0, 1000 );
            // The progress property runs from 0 to 1000 over duration milliseconds.
            progressAnimator.setDuration( duration );
            progressAnimator.addListener( new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd( Animator animator )
               {
                  super.onAnimationEnd( animator );
                  // A finished animation leaves the bar empty again.
                  progressBar.setProgress( 0 );
                  progressRunning = false;
               }

               @Override
               public void onAnimationStart( Animator animator )
               {
                  super.onAnimationStart( animator );
                  progressRunning = true;
               }
            } );

            /** Start this animation */
            progressAnimator.start();
         }
      } );
   }

   /** Cancel and remove listeners of the progression bar animation */
   private void cancelProgressAnimation()
   {
      activity.runOnUiThread( new Runnable() {
         @Override
         public void run()
         {
            // Only a running animator is cancelled; the bar is cleared in every case.
            if ( progressAnimator != null && progressRunning )
            {
               // Listeners are removed before end(). end() would otherwise run onAnimationEnd, and
               // the progress reset and flag are then handled explicitly below.
               progressAnimator.removeAllListeners();
               progressAnimator.end();
               progressAnimator.cancel();
            }
            progressBar.setProgress( 0 );
            progressRunning = false;
         }
      } );
   }

   /** swap the square specified by the first pointer with the square
    * pointed by the other pointer in the array of squares */
   private void swapTiles( TileView tile1, TileView tile2 )
   {
      // Swaps slots in the list only; pixel positions are set by the caller.
      int index1 = squares.indexOf( tile1 );
      int index2 = squares.indexOf( tile2 );

      /** Swap both squares after calling squares.indexOf methods */
      Collections.swap( squares, index1, index2 );
   }

   /** Update the flag of each square telling whether it stands at its right place
    * in the "squares_array" array */
   private void updateSquareFlags()
   {
      // A tile is marked selected when it stands in the slot equal to its id.
      int i = 0;

      /** Set the flag to true or to false, depending on the square index in array */
      for ( TileView elt : squares )
         elt.setSelected( elt.getIndex() == i++ );
   }

   /** Set new string for the percent text */
   private void setPercentText( final String text )
   {
      activity.runOnUiThread( new Runnable() {
         @Override
         public void run()
         {
            percentText.setText( text );
         }
      } );
   }

   /** Load puzzle images and sounds */
   private boolean loadPuzzle( String puzzle, String sound, String image )
   {
      // The names are kept even when loading fails, so the caller decides whether to reset them.
      puzzleName = puzzle;
      soundName = sound;
      imageName = image;

      /** If there is no sound name, we return because we will certainly do something
       * wrong */
      if ( soundName.length() == 0 )
         return false;

      /** Create the absolute path of the sound file stored in the app's folder and
       * load all sound sequences associated to each square */
      setSolutionPath( soundName );

      if ( soundPlayer.load( solutionPath ) == false )
         return false;

      /** We compute two durations. The first one is the time needed to play the sound
       * sequences of all squares but the empty one one after the other. The second one
       * is the sum of the durations of all sound sequences and is used for the
       * solution animation. */
      playDuration = 0;
      solvedDuration = 0;

      for ( TileView square : squares )
      {
         solvedDuration += soundPlayer.getDuration( square.getIndex() );

         if ( square.isLastTile() )
            continue;

         // playDuration adds the 10 ms gap that PLAY_SOUNDS leaves after each clip, and skips the
         // empty square. solvedDuration includes every square. With three clips of 800 ms and an
         // empty square of 500 ms: play = 3 * 810 = 2430, solved = 2900.
         playDuration += soundPlayer.getDuration( square.getIndex() ) + 10;
      }

      /** Load images and waveforms */
      return loadPuzzleImage();
   }

   /** Force the calling Java thread to sleep during ms milliseconds */
   private void sleepQuietly( long ms )
   {
      try
      {
         Thread.sleep( ms );
      }
      catch ( InterruptedException e )
      {
         // The interrupt flag is restored, so loops can still stop through Thread.interrupted()
         // after a sleep.
         Thread.currentThread().interrupt();
      }
   }

   /** Display a warning dialog with the given message */
   private void showMessage( int msg_id )
   {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );

      alertDialog.setTitle( R.string.warning_str );
      alertDialog.setMessage( msg_id );
      alertDialog.setCancelable( true );
      alertDialog.setNeutralButton( android.R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            dialog.cancel();
         }
      } );

      /** Create alert dialog */
      AlertDialog msgDialog = alertDialog.create();

      /** Display alert dialog */
      msgDialog.show();
   }

   /** Open a dialog asking the user if he really wants to restart. */
   private void confirmRestart()
   {
      /** Definition of the listener associated to the alert dialog */
      final DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
               case DialogInterface.BUTTON_POSITIVE:

                  /** If the user confirms the restart action, we launch a thread to do a restart */
                  startReset();
                  break;

               case DialogInterface.BUTTON_NEGATIVE:

                  /// Do nothing
                  break;
            }
         }
      };

      AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
      alertDialog.setMessage( R.string.restart_puzzle );
      alertDialog.setPositiveButton( R.string.yes_str, dialog_listener );
      alertDialog.setNegativeButton( R.string.no_str, dialog_listener );

      /** Display alert dialog asking if the user really wants to restart the puzzle */
      alertDialog.show();
   }

   /** Open a dialog asking the user if he really wants to give up the current puzzle */
   private void confirmCancel()
   {
      /** Definition of the listener associated to the alert dialog */
      final DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
         public void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
               case DialogInterface.BUTTON_POSITIVE:

                  /// Open the dialog choosing the shuffle count of a new puzzle
                  openShuffleDialog();
                  break;

               case DialogInterface.BUTTON_NEGATIVE:

                  /// Close the dialog box and return
                  break;
            }
         }
      };

      AlertDialog.Builder alertDialog = new AlertDialog.Builder( activity );
      alertDialog.setMessage( R.string.cancel_puzzle );
      alertDialog.setPositiveButton( R.string.yes_str, dialog_listener );
      alertDialog.setNegativeButton( R.string.no_str, dialog_listener );

      /** Display alert dialog asking if the user really wants to cancel the
       * puzzle in progress */
      alertDialog.show();
   }

   /** Display the number picker dialog in order that the user can choose the shuffle
    * count value */
   private void showShuffleCountPicker()
   {
      /** Instantiate a new number picker */
      final NumberPicker picker = new NumberPicker( activity );
      // Allowed shuffle counts are 2 to 50. This keeps shuffleSquares away from its division by
      // zero.
      picker.setMaxValue( 50 );
      picker.setMinValue( 2 );
      picker.setValue( userShuffleCount );

      /** Instance the AlertDialog builder */
      AlertDialog.Builder builder = new AlertDialog.Builder( activity );

      /** Set up the view of the custom dialog */
      builder.setView( picker );
      builder.setTitle( R.string.shuffle_cnt_dialog_title );
      builder.setMessage( R.string.choose_shuffle_cnt );

      /** Ok button press */
      builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int id )
         {
            /** Read number picker value and start loading a new puzzle */
            userShuffleCount = picker.getValue();

            /** Set the application state to BUSY_LOADING_PUZZLE while the puzzle is loaded */
            state = PuzzleState.BUSY_LOADING_PUZZLE;
            // The loaded puzzle is delivered later through onResult, which hides this indicator.
            loadingBar.setVisibility( View.VISIBLE );

            /** Start loading another puzzle */
            soundBank.loadNext( 100 );
         }
      } );

      /** Cancel button press */
      builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialog, int id )
         {
            dialog.dismiss();
         }
      } );

      /** Create the AlertDialog object and show it */
      final AlertDialog dialog = builder.create();
      dialog.show();
   }

   /** Blink the button to invite the user to create a new puzzle */
   private void blinkButton()
   {
      /** Create an animation used to blink the button */
      Animation anim = new AlphaAnimation( 1.0f, 0.0f );
      // Five 500 ms passes alternate fade-out and fade-in, about 2.5 s in all.
      anim.setDuration( 500 );
      anim.setInterpolator( new LinearInterpolator() );
      anim.setRepeatCount( 4 );
      anim.setRepeatMode( Animation.REVERSE );

      /** Start this animation on the button */
      button.startAnimation( anim );
   }

   /** Replace the puzzle name with a blank text */
   private void clearStatusText()
   {
      activity.runOnUiThread( new Runnable() {
         @Override
         public void run()
         {
            /** Clear the text displayed by the text switcher */
            textSwitcher.setSelected( false );
            textSwitcher.setCurrentText( " " );
         }
      } );
   }

   /** Start the thread that is responsible for shuffling the squares. The real job is actually
    * done in the run method */
   private void startShuffle()
   {
      /** Start shuffling thread, change state and return */
      state = PuzzleState.SHUFFLING;
      pendingAction = PuzzleAction.SHUFFLE;
      workerThread = new Thread( this );
      workerThread.start();
   }

   /* Force SurfaceView on which the puzzle is drawn to be redrawn. We lock the canvas,
    * draw the squares and unlock the canvas so that the new image is transferred to the view */
   private void redraw()
   {
      // lockCanvas returns null while the surface is unavailable; the frame is then skipped.
      Canvas canvas = holder.lockCanvas();
      if ( canvas == null )
         return;

      canvas.drawRGB( 94, 112, 144 );

      for ( TileView tile : squares )
         tile.draw( canvas );

      holder.unlockCanvasAndPost( canvas );
   }

   /** Return the offset between the positions of both tiles in the array of squares */
   private int tileDistance( TileView tile1, TileView tile2 )
   {
      // Positive when tile2 stands after tile1 in the list.
      int index1 = squares.indexOf( tile1 );
      int index2 = squares.indexOf( tile2 );

      return ( index2 - index1 );
   }

   /** Build an absolute file path in the application local data */
   private String getPuzzleFilePath( String name )
   {
      /** Create a file descriptor and return absolute path */
      File appDir = activity.getDir( "puzzle", Context.MODE_PRIVATE );
      return new File( appDir, name ).getAbsolutePath();
   }


   /***************************************************************************************
    * Public methods of the class follow
    **************************************************************************************/


   /** Return the music link to either the current composition or the
    * current music album */
   String getMusicLink()
   {
      // The link is only exposed once the puzzle is solved.
      return state == PuzzleState.SOLVED ? musicLink : "";
   }

   /** Callback method called by the Load button */
   void onLoadClick()
   {
      // NOT_INITIALIZED and SOLVED fall out of the switch to the shuffle dialog. BUSY and loading
      // are ignored.
      switch ( state )
      {
         case NOT_INITIALIZED:

            /** Open the dialog box to load a new puzzle */
            break;

         case SHUFFLING:
         case BUSY_DISPLAYING_IMAGE:

            /** Show a toast message informing the user he can't do it now */
            Toast.makeText( activity, R.string.please_wait, Toast.LENGTH_SHORT ).show();
            return;

         case READY:

            /** Ask if the user really wants to cancel the puzzle */
            confirmCancel();
            return;

         case BUSY_DISPLAYING_HELP:

            /** Interrupt the thread doing the "help" animation */
            if ( workerThread.isAlive() )
            {
               // Interrupting first stops the running help or playback while the confirmation
               // dialog is open, whichever answer is chosen.
               workerThread.interrupt();
               confirmCancel();
            }
            else
               confirmCancel();
            return;

         case BUSY_PLAYING_SOUNDS:

            /** Interrupt the thread that was playing sounds */
            if ( workerThread.isAlive() )
            {
               workerThread.interrupt();
               confirmCancel();
            }
            else
               confirmCancel();
            return;

         case SOLVED:

            /** Cancel any pending solved animation playing and stop the solution music */
            cancelProgressAnimation();
            soundPlayer.stopMusic();
            break;

         default:

            return;
      }

      /** Open the dialog box to start a new puzzle */
      openShuffleDialog();
   }

   /** Save the application state */
   void saveState()
   {
      // Busy states are saved as READY and image unveiling as SOLVED, because isStateValid only
      // accepts NOT_INITIALIZED, READY and SOLVED. Shuffling and loading are saved as
      // NOT_INITIALIZED with an unshuffled order.
      PuzzleState temp_state;
      boolean load_img = false;
      SharedPreferences savedPrefs = activity.getPreferences( Context.MODE_PRIVATE );
      SharedPreferences.Editor editor = savedPrefs.edit();

      /** Handle the saving of the image name, depending on the current opening state */
      switch ( state )
      {
         case READY:
         case BUSY:
         case BUSY_DISPLAYING_HELP:
         case BUSY_PLAYING_SOUNDS:

            // READY is saved for every state that can return to normal play.
            temp_state = PuzzleState.READY;
            load_img = true;
            break;

         case BUSY_DISPLAYING_IMAGE:
         case SOLVED:

            temp_state = PuzzleState.SOLVED;
            load_img = true;
            break;

         default:

            // Any other state is saved as not initialized, with the unshuffled order below.
            temp_state = PuzzleState.NOT_INITIALIZED;
            load_img = false;
            break;
      }

      /** Save the relative position of all squares in the puzzle cache. The relative
       * position is based on the array of squares. */
      if ( !load_img )
      {
         /** Save a dummy puzzle where the order of squares are the ones defined in
          * initial arrays */
         for ( int i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
            editor.putInt( "SquarePos_" + i, i );
      }
      else
      {
         /** We save the order of the squares in the currently displayed puzzle */
         short nbCnt = 0;
         for ( TileView square : squares )
         {
            // Slot i stores the id of the tile standing there. restoreState reads these back into
            // positions, and surfaceCreated rebuilds slot i with the tile whose id is
            // positions[i].
            editor.putInt( "SquarePos_" + nbCnt, square.getIndex() );
            nbCnt++;
         }
      }

      /** Save state and all file names associated to this state now */
      editor.putInt( "State", temp_state.ordinal() );
      editor.putString( "SoundName", soundName );
      editor.putString( "ImgName", imageName );
      editor.putString( "PuzzleName", puzzleName );
      editor.putString( "LinkToMusic", musicLink );
      editor.putInt( "MinNbMoves", minMoves );
      editor.putInt( "UserShuffleCnt", userShuffleCount );

      /** Save the current index and the order of the tracks of the sound bank */
      editor.putInt( "CurrentSoundIndex", soundBank.getIndex() );

      int trackIndexes[] = soundBank.getOrder();

      // When the sound bank has no order, the key is not written, and any order saved earlier
      // stays in the preferences.
      if ( trackIndexes != null )
      {
         StringBuilder trackString = new StringBuilder();
         int size = trackIndexes.length;

         /** Convert integer array into string containing comma separated values */
         for ( int i = 0; i < size - 1; i++ )
         {
            trackString.append( trackIndexes[i] );
            trackString.append( "," );
         }
         trackString.append( trackIndexes[size - 1] );
         editor.putString( "TrackIndexes", trackString.toString() );
      }

      // apply() writes the preferences asynchronously; the in-memory values are visible at once.
      editor.apply();
   }

   /** Restore the application state */
   void restoreState()
   {
      SharedPreferences savedPrefs = activity.getPreferences( Context.MODE_PRIVATE );

      /** Get previous application state, file names and other useful values */
      int ord = savedPrefs.getInt( "State", PuzzleState.NOT_INITIALIZED.ordinal() );
      // Indexes PuzzleState by the saved ordinal. It depends on the constant order being unchanged
      // since the save.
      state = PuzzleState.values()[ord];

      /** Recover the last permutation we applied to squares */
      for ( int i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
         positions[i] = (short) savedPrefs.getInt( "SquarePos_" + i, positions[i] );

      soundName = savedPrefs.getString( "SoundName", "" );
      imageName = savedPrefs.getString( "ImgName", "" );
      puzzleName = savedPrefs.getString( "PuzzleName", "" );
      musicLink = savedPrefs.getString( "LinkToMusic", "" );
      minMoves = savedPrefs.getInt( "MinNbMoves", 0 );
      // 25 is the shuffle count used before any is chosen.
      userShuffleCount = savedPrefs.getInt( "UserShuffleCnt", 25 );

      /** Restore the current index of the sound bank */
      soundBank.setIndex( savedPrefs.getInt( "CurrentSoundIndex", 0 ) );

      /** Get list of track indexes */
      String trackIndexes = savedPrefs.getString( "TrackIndexes", "" );

      // Stored as comma-separated integers, as written by saveState.
      if ( trackIndexes.length() != 0 )
      {
         /** Split and convert string into integer values */
         String[] nums = trackIndexes.split( "," );
         int trackOrder[] = new int[nums.length];

         /** convert strings to int values */
         for ( int i = 0; i < trackOrder.length; i++ )
            trackOrder[i] = Integer.parseInt( nums[i] );

         /** load track indexes into sound bank */
         soundBank.setOrder( trackOrder );
      }

      /** Check if the state is valid. If not, clear state and start a new game */
      if ( !isStateValid() )
      {
         /** Print an error message and reset game */
         showMessage( R.string.cannot_restore_state );
         // Whatever was read is thrown away. Names, move count and square order go back to their
         // unloaded values.
         resetState();
      }
   }

   /** Release media player resources */
   void releaseSoundResources()
   {
      soundPlayer.releaseMediaPlayer();
   }

   /** Callback method called when user clicks on the "Play sound" button */
   void onSoundButtonClick()
   {
      switch ( state )
      {
         /** No puzzle images and sounds were loaded yet */
         case NOT_INITIALIZED:

            blinkButton();
            break;

         /** We are shuffling squares or unveiling the image. Inform the user he has to wait. */
         case SHUFFLING:
         case BUSY_DISPLAYING_IMAGE:

            Toast.makeText( activity, R.string.please_wait, Toast.LENGTH_SHORT ).show();
            break;

         /** We are helping the user to know which figures are covered by the squares */
         case BUSY_DISPLAYING_HELP:

            /** Interrupt the thread that was displaying figures */
            if ( workerThread.isAlive() )
            {
               // Interrupts only. When the help thread has already ended, control falls through to
               // READY and playback starts.
               workerThread.interrupt();
               break;
            }

         /** Start playing all sound sequences one after the other as well
          * as the highlight of the corresponding squares */
         case READY:

            startPlayingSounds();
            break;

         /** The puzzle is solved. We play again the solution and show again
          * the solved animation */
         case SOLVED:

            startSolvedAnimation( solvedDuration );
            soundPlayer.playMusic( solutionPath );
            break;

         default:

            break;
      }
   }

   /** Callback method called when user clicks on the "figure" button */
   void onHintClick()
   {
      switch ( state )
      {
         /** No puzzle images and sounds were loaded yet */
         case NOT_INITIALIZED:

            blinkButton();
            break;

         case BUSY_PLAYING_SOUNDS:

            /** Interrupt the thread that was playing sounds */
            if ( workerThread.isAlive() )
            {
               // Interrupts only. When the playing thread has already ended, control falls through
               // to READY and the help animation starts.
               workerThread.interrupt();
               break;
            }

         /** This is the normal state where we can start the helper animation
          * to understand how sound clips are linked to covered figures */
         case READY:

            startDisplayingFigures();
            break;

         case BUSY_DISPLAYING_IMAGE:
         case SOLVED:

            /** Can't do the helper animation when the puzzle is solved */
            Toast.makeText( activity, R.string.already_solved, Toast.LENGTH_SHORT ).show();
            break;
         case SHUFFLING:

            /** The puzzle is being shuffled */
            Toast.makeText( activity, R.string.please_wait, Toast.LENGTH_SHORT ).show();
            break;
         default:

            break;
      }
   }

   /** Callback method to use when user clicks on the "restart" button */
   void onRestartClick()
   {
      switch ( state )
      {
         /** No puzzle images and sounds were loaded yet */
         case NOT_INITIALIZED:

            blinkButton();
            break;

         /// Normal case where we can restart the puzzle and undo the
         /// moves we did
         case READY:

            confirmRestart();
            break;

         /** We are displaying the figures or playing the sound clips one after the other */
         case BUSY_DISPLAYING_HELP:
         case BUSY_PLAYING_SOUNDS:

            /** Interrupt the running thread */
            if ( workerThread.isAlive() )
            {
               workerThread.interrupt();
               confirmRestart();
            }
            else
               confirmRestart();
            break;

         case BUSY_DISPLAYING_IMAGE:
         case SOLVED:

            /// We reset a solved puzzle. Tell the user he has to do something else
            Toast.makeText( activity, R.string.already_solved, Toast.LENGTH_SHORT ).show();
            break;

         case SHUFFLING:

            /// We are shuffling the squares. Inform the user he has to wait a little.
            Toast.makeText( activity, R.string.please_wait, Toast.LENGTH_SHORT ).show();
            break;

         default:

            /// nothing to do
            break;
      }
   }

   /** Callback function that is called by TopTrackPlayer once the loading of a new puzzle
    * is over, successfully or not */
   @Override
   public void onResult( Boolean status, String trackTitle, String trackPath, String coverPath, String link )
   {
      /** Keep a copy of the music link */
      musicLink = link;

      /** Hide the loading progress indicator */
      loadingBar.setVisibility( View.GONE );

      /** Clear the text switcher */
      clearStatusText();

      /** Sort the squares from the array storing them */
      Collections.sort( squares );

      /** Now we place the sorted squares at their initial positions */
      for ( short i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
      {
         // Before this loop the squares are sorted by TileView's own ordering, and each square is
         // then placed on the pixel position of its new slot.
         PointF new_pos = getPositionForIndex( i );

         /// Update the position of the square on the surface view
         getSquare( i ).moveTo( new_pos.x, new_pos.y );
      }

      if ( !status )
      {
         /** Show an error message to the user */
         showMessage( R.string.error_loading_puzzle );
      }
      /** Create puzzle */
      else if ( !loadPuzzle( trackTitle, trackPath, coverPath ) )
      {
         /** Show an error message to the user */
         showMessage( R.string.cannot_create_puzzle );
      }
      else
      {
         /** Switch to "ready" state and redraw everything */
         state = PuzzleState.READY;
         // Visuals and flags are set for READY before startShuffle switches to SHUFFLING, so the
         // board is drawn once in its loaded order.
         updateSquareVisuals();
         updateSquareFlags();
         redraw();

         /** Start the worker thread that shuffles squares in background */
         startShuffle();
         return;
      }

      /** We get here only when loading failed. Forget all values we got
       * and redraw the puzzle */
      resetState();
      // Reached only after a failed load. The board is drawn in its unloaded look.
      updateSquareVisuals();
      updateSquareFlags();
      redraw();
   }

   @Override
   public void run()
   {
      /** Run this thread with background priority */
      android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );

      // Each worker thread reads pendingAction once when it starts, so callers set it, and the
      // matching state, before start(). Cases that return instead of break skip the final switch
      // to READY.
      switch ( pendingAction )
      {
         /** Running the shuffle thread that organizes puzzle squares in a different
          * order with regard to the initial order they were given when loading puzzle. */
         case SHUFFLE:

            /** Shuffle the positions of puzzle squares */
            shuffleSquares( userShuffleCount );

            /** Compute the minimal number of moves needed to solve the
             * puzzle for its new state */
            minMoves = computeMinMoves();

            // Shown once shuffling ends. minMoves is the baseline for all later percentages.
            setPercentText( "0%" );

            /** Clear the move history */
            moveHistory.clear();
            break;

         /** Move the selected tile and check if the puzzle is solved or not */
         case MOVE:

            // When the puzzle is not solved, this case ends in READY.
            moveTile( selectedSquare, true );

            /** Compute the minimal number of moves needed to solve the puzzle with
             * the new state of the puzzle */
            int percent = getProgressPercent();

            /** Update the percent text */
            setPercentText( String.format( Locale.US, "%d%%", percent ) );

            /** Check if the puzzle is solved or not */
            if ( isSolved() )
            {
               /** Lock the display by switching to BUSY_DISPLAYING_IMAGE state while unveiling figures */
               state = PuzzleState.BUSY_DISPLAYING_IMAGE;

               /// Unveil figures one after the other
               for ( TileView square : squares )
               {
                  // Squares are unveiled in list order, which is id order here because the puzzle
                  // is solved.
                  square.setStyle( GameConstants.SquareState.SQUARE_SHOW_IMG );

                  /// Paint unveiled square image in the surface view with a delay of 1 second
                  redraw();
                  sleepQuietly( 1000 );
               }

               /** The image is now totally revealed. We can switch to "puzzle_solved"
                * state. */
               state = PuzzleState.SOLVED;
            }
            else
            {
               // Not solved: hand control back to the player.
               state = PuzzleState.READY;
               break;
            }

            /// Display the puzzle name in the textview hint above the puzzle
            showPuzzleName( puzzleName );

            /** Start the progress bar animation lasting as long as the solution */
            startSolvedAnimation( solvedDuration );

            /** Play the puzzle solution when the puzzle is solved */
            soundPlayer.playMusic( solutionPath );

            /** Don't go to ready state like for the other cases. */
            return;

         /** Display all figures one after the other with a delay between each display and the
          * display of the corresponding sound wave. Animation is stopped by the thread.interrupt()
          * call if the user clicks on the surface view while the animation is running */
         case DISPLAY_FIGURES:

            /** Display each figure one by one */
            for ( TileView square : squares )
            {
               /** Don't do the animation if we are dealing with the empty square */
               if ( square.isLastTile() )
                  continue;

               /** Show the face representing the figure for 500 ms */
               square.setStyle( GameConstants.SquareState.SQUARE_SHOW_FIGURE );
               redraw();
               sleepQuietly( 500 );

               /** Switch back to SQUARE_SHOW_SOUND_WAVE, then sleep again for 500 ms */
               square.setStyle( GameConstants.SquareState.SQUARE_SHOW_SOUND_WAVE );
               // sleepQuietly restores the interrupt flag. An interrupt during the first sleep is
               // therefore detected here, after the tile has been switched back to its sound wave,
               // so no square is left showing its figure. Thread.interrupted() also clears the
               // flag.
               redraw();

               /** Check if we received an interruption message */
               if ( Thread.interrupted() )
                  break;

               sleepQuietly( 500 );

               /** If we received the interruption message in the second call to sleep, then
                * we exit from the for-statement as well */
               if ( Thread.interrupted() )
                  break;
            }
            break;

         /** Play all sound clips one after the other and highlight the corresponding square
          * when the sound goes on. The loop stops when the thread is interrupted. */
         case PLAY_SOUNDS:

            /** Start the progress bar animation lasting as long as all sound sequences */
            startSolvedAnimation( playDuration );

            /** Play one by one all sound sequences of the puzzle one after the other */
            for ( TileView square : squares )
            {
               /** Look sequentially at each square and display it as "selected" when
                * the thread plays the corresponding sound */
               if ( square.isLastTile() )
                  continue;

               // Only the square whose clip is playing is highlighted.
               square.setHighlighted( true );
               redraw();

               /** Play sound clip associated with this square and wait until its end */
               soundPlayer.playSound( square.getIndex() );
               sleepQuietly( soundPlayer.getDuration( square.getIndex() ) );
               square.setHighlighted( false );
               redraw();

               /** Stop everything if we received an interruption message */
               if ( Thread.interrupted() )
               {
                  // An interrupt during the clip's sleep stops the clip mid-play. An interrupt
                  // during the 10 ms gap below only cancels the bar, because the clip has already
                  // finished.
                  soundPlayer.stopSound();
                  cancelProgressAnimation();
                  break;
               }

               /** Let a very small delay before the next square */
               sleepQuietly( 10 );

               if ( Thread.interrupted() )
               {
                  cancelProgressAnimation();
                  break;
               }
            }
            break;

         /** This case checks if we have a long touch that lasts longer than the long press
          * timeout. In that case, we activate the Manage long press case. */
         case CHECK_FOR_LONG_PRESS:

            /** Wait for long press threshold time-out in order to check if the user is long-pressing the
             * screen or if it just a regular touch. An InterruptedException is launched if the
             * user is releasing his finger before the thread time out is reached. */
            try
            {
               // Uses the platform long-press timeout, so the threshold matches other views.
               Thread.sleep( ViewConfiguration.getLongPressTimeout() );
            }
            catch ( InterruptedException e )
            {
               /** The user ended the touch before the delay was reached */
               return;
            }

            /** Cancel user actions and enable the BUSY state */
            state = PuzzleState.BUSY;
            // BUSY makes handleTouch ignore the coming release. longPressing keeps the release
            // from also being treated as a move.
            longPressing = true;

            /** Start now a thread dealing with the long press action */
            pendingAction = PuzzleAction.MANAGE_LONG_PRESS;
            workerThread = new Thread( this );
            workerThread.start();
            // Returns without touching state. The MANAGE_LONG_PRESS thread started above sets
            // READY when it finishes, and an interrupted check leaves READY as it was.
            return;

         /** We fall into this case when user maintains a press on the screen longer than the long press timeout */
         case MANAGE_LONG_PRESS:

            /** Keep the indicate that we are in a long press task in order to ignore the touch
             * event originated from this screen touch */
            longPressing = true;

            /** Play sound at touched position */
            TileView tile = findSquareAt( touchX, touchY );

            /** Check if we touch one of the squares and not the empty square or a location outside of the tiles */
            if ( tile != null && !tile.isLastTile() )
            {
               /// Highlight the square
               tile.setHighlighted( true );
               redraw();

               /// and finally play short sound associated with this square
               soundPlayer.playSound( tile.getIndex() );
               sleepQuietly( soundPlayer.getDuration( tile.getIndex() ) );
               tile.setHighlighted( false );
               redraw();
            }
            break;

         /** We undo all the moves we have done for the current puzzle state. To do that, we use
          * the contents of the move array "moveHistory" we fill every time we move a tile */
         case RESET_PUZZLE:

            // The history is walked with keep_history false, so moveTile never adds to moveHistory
            // while this loop iterates it. Only user moves are recorded (shuffling also passes
            // false), so the reset returns to the shuffled position, not the solved one.
            for ( TileView square : moveHistory )
               moveTile( square, false );

            /** Reset the percent counter */
            setPercentText( "0%" );

            /** Clear the move history since move history was undone */
            moveHistory.clear();
            break;

         default:

            /** Action we do not treat */
            return;
      }

      /** Switch to ready state and return */
      state = PuzzleState.READY;
   }

   @Override
   public void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height )
   {
      // Repaints whenever the surface format or size changes.
      redraw();
   }

   @Override
   public void surfaceCreated( SurfaceHolder surfaceHolder )
   {
      // The board is square: its height is forced to the view's width.
      boardPixelSize = surfaceView.getWidth();
      surfaceView.getHolder().setFixedSize( boardPixelSize, boardPixelSize );
      squareSize = boardPixelSize / (float) GameConstants.gridSize;

      /// Clear the array of squares we shuffle and exchange
      squares.clear();

      /** Storage for the half-faded //// image we use to hide some squares */
      Bitmap check = BitmapFactory.decodeResource( activity.getResources(), R.raw.check );
      int w = check.getWidth();
      int h = check.getHeight();
      int faded_width = boardPixelSize / ( GameConstants.gridSize * GameConstants.gridSize * 2 );
      // The hatch is 1/(2·gridSize²) of the board wide, with height scaled by the image's aspect
      // ratio. On an 800 px board with gridSize 4 and a square image, both are 800 / 32 = 25 px.
      int faded_height = boardPixelSize / ( GameConstants.gridSize * GameConstants.gridSize * 2 * w / h );

      Bitmap scaled = Bitmap.createScaledBitmap( check, faded_width, faded_height, false );

      /// Initialization of the "Tile" vector of GameConstants.gridSize*GameConstants.gridSize objects
      for ( int i = 0; i < GameConstants.gridSize * GameConstants.gridSize; i++ )
      {
         // Slot i receives the tile whose id is positions[i]. The tile with id gridSize²-1 is the
         // empty one and starts invisible.
         PointF position = this.getPositionForIndex( i );

         /** Build the squares to display on the canvas */
         TileView square = new TileView( positions[i],
                                         position.x,
                                         position.y,
                                         squareSize,
                                         positions[i] == GameConstants.gridSize * GameConstants.gridSize - 1 ? GameConstants.SquareState.SQUARE_INVISIBLE
                                                 : GameConstants.SquareState.SQUARE_SHOW_FIGURE_HATCHED,
                                         scaled );
         squares.add( square );
      }

      /** Load puzzle images and sounds only if a puzzle was set. First startup is
       * tracked with state set to NOT_INITIALIZED. */
      if ( state != PuzzleState.NOT_INITIALIZED )
      {
         // Images and sounds are reloaded only for a puzzle that was already set; a failure drops
         // back to the unloaded state.
         if ( !loadPuzzle( puzzleName, soundName, imageName ) )
         {
            showMessage( R.string.cannot_restore_state );
            resetState();
         }
      }

      /// Show the puzzle name in the text switcher if we are in "SOLVED" state
      if ( state == PuzzleState.SOLVED )
         showPuzzleName( puzzleName );
      else
         /** Get the text view and clear it */
         clearStatusText();

      /** Update the state of the squares to be drawn on the surface view */
      updateSquareVisuals();
      updateSquareFlags();

      /** At the end, update the percent indicator */
      if ( state != PuzzleState.NOT_INITIALIZED )
      {
         // The percentage is recomputed from the current order whenever the surface is recreated.
         int percent = getProgressPercent();
         setPercentText( String.format( Locale.US, "%d%%", percent ) );
      }
   }

   @Override
   public void surfaceDestroyed( SurfaceHolder surfaceHolder )
   {
   }
}
