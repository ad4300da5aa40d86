/*
 * Runs a three-colour probabilistic cellular automaton on a wrapping grid, drawn in a Processing
 * window with a side panel of buttons and sliders. setup derives the whole layout from the fixed
 * window size, builds the widgets, and creates the grid S and a 7x7 editor grid nNet. Each frame,
 * draw repaints everything, seeds S when initialised is set, and advances S through evolve at a
 * pace set by update_ratio. mousePressed is the only place parameters change: it toggles mode
 * flags, copies slider values into fields, and sets initialised to ask the next draw to reseed.
 * The neighbour offset arrays and N are written by the editor and read by evolve, which wraps
 * coordinates with xcor and ycor; colour codes are 0 blue, 1 yellow, 2 red.
 */
import processing.core.PApplet;
import processing.core.PFont;

public class PCA_Three_v2 extends PApplet {



  /**
   * w and h are the grid's column and row counts; network_size_max caps them through the size
   * sliders and also sizes the offset arrays.
   */
  int w, h, neighbourhood_size, network_size_max;
  int  appw, apph, temp_w, temp_scx;
  /**
   * scx and scy are the pixel width and height of one grid cell; scnx and scny are the same for
   * one cell of the neighbourhood editor.
   */
  int sc, scx, scy, scnx, scny;
  float weight_red, weight_blue, lambda;
  /**
   * Vertical pixel offset that centres the grid in the window; it is applied when drawing and is
   * not used by evolve.
   */
  int height_diff;

  /**
   * N is how many entries of the offset arrays evolve reads; ndistx and ndisty hold the current
   * offset during evolve.
   */
  int N, ndistx, ndisty;
  int[] neighbours_x, neighbours_y;


  boolean exit_enabled;
  /**
   * Per-cell scratch used by evolve: colour counts, and majority holding the winning code, or 10
   * when no colour strictly leads.
   */
  int red, blue, yellow, majority, tie;

  double redav;
  int shift;

  Network S, nNet;
  
  PFont font, font_slider, buttons;
  
  int number_RB;

  RoundButton RB1, RB2, RBinit;
  float diameter;
  RectButton B_display_frequency,B_framerate,B_framerate_changed, B_evolution_on_click, 
             B_change_neighbourhood, B_set_network_size, B_lambda, B_inertia,
             B_initial_weight_on_red, B_initial_weight_on_blue;            
  RectButton_text B_appl_namebox, B_visuals, B_about;
  Slider S_evolution_frequency, S_set_network_width, S_set_network_height, S_initial_weight_on_red, 
         S_initial_weight_on_blue, S_lambda,Slidey;
  
  

  boolean RB1over, RB2over, RBinitover;
  boolean B_display_frequencyover, B_framerateover, B_framerate_changedover;
  
  /**
   * ready_to_run allows evolution steps; initialised asks the next draw to reseed S once;
   * single_iteration false means two generations per step.
   */
  boolean ready_to_run;
  boolean initialised;
  boolean single_iteration;
  boolean change_framerate, framerate_changed, evolution_on_click;
  boolean mouse_clicked, neighbourhood_mode;
  
  boolean slider_mode, setting_width, setting_height;
  boolean about_mode;
  
  /**
   * myFrameRate is frames per second, update_frequency is the target steps per second,
   * update_ratio is frames between steps, and frameratecount is frames since the last step.
   */
  int myFrameRate, update_frequency, update_ratio, frameratecount;
  
  boolean b_appl_namebox, b_visuals, b_about;

  int sh, sw, largex, largey;
  
  String text_about;
  
  float screen_scale_ratio, width_as_fraction;
  
  /**
   * Bounds kept in fields so draw can paint DONE over the neighbourhood button and mousePressed
   * can hit-test the About area directly.
   */
  int b_n_x, b_n_y, b_n_w, b_n_h;
  int B_about_x, B_about_y, B_about_width, B_about_height;


  /**
   * size() must be called in settings for a Processing sketch; the ratios give round(533.33) = 533
   * for the height and round(853.33) = 853 for the width.
   */
  public void settings() {
    screen_scale_ratio = 2.0f/3.0f;
    sh = round(screen_scale_ratio*800);
    sw = round(screen_scale_ratio*800*16/10);
    size(sw, sh, P2D);
  }

  public void setup() { 
    width_as_fraction = 5.0f/8.0f;
    neighbourhood_size = 7;
    network_size_max = 100;
    
    exit_enabled=true;

    // 100 slots comfortably exceed the 49 cells the 7x7 editor can mark.
    neighbours_x = new int[network_size_max];
    neighbours_y = new int[network_size_max];
    number_RB = 3;
    N=3;

    // Default neighbourhood: Self (0,0), North (0,-1), since row indices grow downward, and East
    // (1,0); N = 3 must match the entry count.
    neighbours_x[0] = 0;
    neighbours_y[0] = 0;
    neighbours_x[1] = 0;
    neighbours_y[1] = -1 ;
    neighbours_x[2] = 1;
    neighbours_y[2] = 0;

    weight_red = 1.0f/3.0f;
    weight_blue = 1.0f/3.0f;
    lambda = 0.05f;

    w=40;
    h=40;

    setting_width = true;
    setting_height = false;


    // With sw 853 and w 40: floor(533.125 / 40) = 13 px per column; sh/h is integer division,
    // 533/40 = 13.
    scx = floor((sw*width_as_fraction)/w);
    scy = floor(sh/h);
    
    appw = sw;
    apph = sh;
    
    scnx = floor((sw*width_as_fraction)/neighbourhood_size);
    scny = floor((float)sh/neighbourhood_size);
    
    // 76 * 7 = 532, so the editor and the area blanked each frame form a 532-px square.
    largex = ceil(scnx*neighbourhood_size);
    largey = ceil(scny*neighbourhood_size);
    
    
    
    // With 40 rows of 13 px, (533 - 520) / 2 = 6.5, which floors to 6 px above the grid.
    height_diff = floor((apph-(scy*h))/2.0f);

    myFrameRate = 50;      
    frameRate(myFrameRate);
    update_frequency = 50; // evolutions per second; update_ratio is the number of frames between evolutions
    // Frames between steps: 50/50 = 1 here; a frequency of 30 gives round(1.67) = 2.
    update_ratio = round(((float)myFrameRate)/update_frequency);
    
    frameratecount=0;

    background(0);
    textAlign(CENTER, CENTER);  
    font = loadFont("ChaparralPro-Regular-14.vlw");
    font_slider = loadFont("KozGoPro-Medium-14.vlw");
    
    buttons = loadFont("BookAntiqua-10.vlw");
    textFont(font, 20);
    textMode(SCREEN);    


    // With sw 853 this is 213, the x where both the grid and the editor start.
    shift = round(0.25f*sw); // pixels
    
    int left_edge = round((0.875f)*sw);
    
    float RB_d = round((sw-left_edge)/2.0f);
    
    // RoundButtons
    
    int b_x = left_edge+ (int)RB_d;
    // left_edge 746 gives a diameter of 54 and a centre x of 800; apph/4 = 133 places the three
    // buttons at y 133, 266 and 399.
    int b_d = round((float)apph/(number_RB+1));
    
    
    
    
      RBinit = new RoundButton(b_x,b_d,RB_d);
      RBinit.settext("Reset","Set",!ready_to_run);
    
    
    
      RB1 = new RoundButton(b_x,2*b_d,RB_d);
      RB1.settext("Pause","Run",!ready_to_run);
    
    
    
      RB2 = new RoundButton(b_x,3*b_d,RB_d);
      RB2.settext("Exit","Exit",!exit_enabled);
    

    

     // Lateral menu RectButtons etc.
     
    int b_width = round(round(0.25f*sw)/2.0f);
    // b_width = round(213 / 2.0) = 107, so the lateral buttons span x 54 to 161, clear of the
    // grid, which starts at 213.
    int b_x_lat = round(b_width/2.0f);    
    int b_height = round(0.125f*sh*0.5f);
    
    
    // b_height is round(33.31) = 33, so the first lateral button starts at y 66.
    int b_y = round(b_height*2);
    

      // Text Field for Application name
      int text_b_x = b_x_lat;
      // text_b_y = round(8.25) = 8, so consecutive lateral buttons are b_height + text_b_y = 41 px
      // apart.
      int text_b_y = round(0.125f*b_height*2);
      int text_b_w = b_width;
      int text_b_h = round(0.75f*b_height*2);

      fill(255,0,0);
      // Drawn once here; draw repaints the title every frame through settext.
      text("Toom's PCA",text_b_x, text_b_y, text_b_w, text_b_h);        
      textFont(font, 10);    

      B_appl_namebox = new RectButton_text(text_b_x, text_b_y, text_b_w, text_b_h);
    
      B_initial_weight_on_red = new  RectButton(b_x_lat,b_y,b_width,b_height);
    
      B_initial_weight_on_blue = new  RectButton(b_x_lat,b_y+b_height+text_b_y,b_width,b_height);   
      // Kept in fields because draw overpaints this button with DONE while the editor is open.
      b_n_x = b_x_lat; b_n_y = b_y+2*(b_height+text_b_y) ; b_n_w = b_width; b_n_h = b_height;    
      B_change_neighbourhood = new  RectButton(b_n_x,b_n_y,b_n_w,b_n_h); 
    
    
      B_lambda = new  RectButton(b_x_lat,b_y+3*(b_height+text_b_y),b_width,b_height);    
    
     
    



    
    
     // Lateral menu Text Fields for Categories, etc.
     
    textFont(font,20);
    fill(255,0,0);
    text("Visuals",b_x_lat, b_y+round(4.5f*(b_height+text_b_y)),  b_width, b_height);    
    textFont(font,10);
    B_visuals = new RectButton_text(b_x_lat, b_y+round(4.5f*(b_height+text_b_y)), b_width, b_height);
    
    
    
    
      B_framerate = new  RectButton(b_x_lat,b_y+round(5.5f*(b_height+text_b_y)),b_width,b_height); 
    
      B_evolution_on_click = new  RectButton(b_x_lat,b_y+round(6.5f*(b_height+text_b_y)),b_width,b_height);    
    
      B_display_frequency = new  RectButton(b_x_lat,b_y+round(7.5f*(b_height+text_b_y)),b_width,b_height);

    
    
      B_set_network_size = new  RectButton(b_x_lat,b_y+round(8.5f*(b_height+text_b_y)), b_width, b_height);
      B_about_x = b_x_lat; 
      B_about_y = b_y+10*(b_height+text_b_y); 
      B_about_width = b_width; 
      B_about_height = b_height;
    
    
    
      // Text Field for Misc.

      textFont(font,20);
      fill(255,0,0);
      text("About",  B_about_x, B_about_y, B_about_width, B_about_height);     
      textFont(font,10);  
      B_about = new RectButton_text(B_about_x, B_about_y, B_about_width, B_about_height);
    
    
   
     text_about = "  This application shows the evolution of a periodic lattice of (width x height) squares that can be one of three "+
                  "colours. The update rule is the same for all squares, and depends only on a parameter lambda, and "+
                  "the squares in some neighbourhood N at the time of update. The update rules consists of two parts. "+
                  "First a square becomes one of the dominant colours in the neighbourhood with equal probability. "+
                  "Next, colour is changed with probability lambda (with equal probability of lambda/2 of becoming one of "+
                  "the two complementary colours). This process happens simultaneously for all squares. "+
                  " The default N is Self, North and East. No special rule is set for empty N. When changing N "+
                  "inclusion of Self is not automatically assumed, so would need to select the centre square. Clicking "+
                  "anywhere while the system is evolving restarts the process from a new initial condition, while using "+
                  "the 'Set'/'Reset' button stops it as well. The default weights are equidistributed between the three "+
                  "colours. Parameters etc. are updated on clicks of respective 'DONE' buttons. Click the "+
                  "'About' button to get rid of this screen.";
     
     
      // Slider arguments: min, max, number of selectable steps, label, start value, and the button
      // whose rectangle becomes the slider's DONE area.
      S_evolution_frequency = new Slider(1.0f,100.0f,100.0f,"Set Frequency of Evolution", update_frequency, B_framerate);
    
    
      S_set_network_width = new Slider(1.0f,network_size_max,network_size_max,"Set Network Width",w,B_set_network_size);
      S_set_network_height = new Slider(1.0f,network_size_max,network_size_max,"Set Network Height",h,B_set_network_size);
    
    
      // 101 steps from 0 to 1 give increments of 0.01.
      S_initial_weight_on_red = new Slider(0.0f,1.0f,101.0f,"Set Initial Weight on Red", weight_red,B_initial_weight_on_red);
    
      // The upper bound is 1 - weight_red; with 1/3 that is about 0.667 with ceil(66.67) + 1 = 68
      // steps, each just under 0.01.
      S_initial_weight_on_blue = new Slider(0.0f,(1.0f-weight_red),(ceil((1.0f-weight_red)*100)+1),"Set Initial Weight on Blue", 
                                          weight_blue,B_initial_weight_on_blue);

      S_lambda = new Slider(0.0f,1.0f,101.0f,"Set Lambda", lambda, B_lambda);    
    

    
    
    RB1over = false;
    RB2over = false;
    RBinitover = false;
    B_display_frequencyover = false;
    ready_to_run = false;
    // Set so the first draw seeds S.
    initialised = true;
    change_framerate = false;
    single_iteration = true;
    framerate_changed = false;
    evolution_on_click= false;
    mouse_clicked = false;
    neighbourhood_mode = false;
    slider_mode=false;
    about_mode=false;
    
    b_appl_namebox = true;
    b_visuals = true;
    b_about = true;
    
    

    rectMode(CORNER);

    // All-zero editor means no marks; the default offsets from above stay in force until DONE is
    // pressed with cells selected.
    nNet = new Network(neighbourhood_size,neighbourhood_size);
    nNet.white();

    S = new Network(w, h );
    
    print("THIS IS NOT A TEST! ");
  }

  /**
   * Order matters: the grid area is blanked, S is seeded if asked, then drawn and only then
   * evolved, so the picture shows the state before this frame's step; widgets and overlays are
   * painted last so they sit on top.
   */
  public void draw() {
 
    frameratecount+=1;
    fill(0);
    // Blanks the full 532-px square so that, after a resize to a smaller grid, no old cells remain
    // visible.
    rect(shift,0,largex,largey);

    if (initialised==true)
    {
      S.seed();
      // Clears the request so seeding happens once per click.
      initialised = !initialised;
    }
    
    S.display(scx,scy);

    // The counter resets only when a step runs, so while paused it keeps growing and the first
    // step after Run comes on the next frame.
    if(ready_to_run && frameratecount>=update_ratio)
    {
      
      // When single_iteration is false, two generations run per step and only every other one is
      // drawn.
      if(single_iteration == false)
      {S.evolve();}   
      S.evolve();   
      
      frameratecount=0;
      
      // In on-click mode each Run press yields exactly one step.
      if(evolution_on_click){ready_to_run=false;}
      
    }     
      
     textFont(buttons,10);
     B_display_frequency.settext("Displays every iteration","Displays every other iteration",single_iteration);              
     B_evolution_on_click.settext("Evolution on Click (use RUN)","Automatic Evolution", evolution_on_click);      
     B_change_neighbourhood.settext("DONE","Change Neighbourhood",neighbourhood_mode); 
 
     // While the pointer is over a button, its label shows the prompt; otherwise it shows the
     // current value.
     B_framerate.settext("Set Frame Rate","Frame rate " +update_frequency,B_framerate.over());
     B_set_network_size.settext("Set Network Size","Network size is "+"\n"+w+" x "+h,B_set_network_size.over());
      
      // Rounds up for the labels: 1/3 gives ceil(33.33) = 34, so the label reads 0.34.
      double redroundup = ceil(100*weight_red)/100.0;
      double blueroundup = ceil(100*weight_blue)/100.0;
     B_initial_weight_on_red.settext("Set Initial Weight on Red","Initial Weight "+"\n"+" on Red is "+redroundup,B_initial_weight_on_red.over());
     B_initial_weight_on_blue.settext("Set Initial Weight on Blue","Initial Weight "+"\n"+" on Blue is "+blueroundup,B_initial_weight_on_blue.over());
     B_lambda.settext("Set Lambda","Lambda is "+lambda,B_lambda.over());
     
     textFont(font,14);
     RBinit.settext("Reset","Set",ready_to_run);
     RB1.settext("Pause","Run",ready_to_run);
     RB2.settext("End of Run","Exit",RB2over);
     
     textFont(font,16);
      
     B_appl_namebox.settext("Toom's PCA","Toom's PCA",b_appl_namebox);      
     B_visuals.settext("Visuals","Visuals",b_visuals);  
     B_about.settext("About","About",b_about);
      
      
     textFont(font,10);
     if (slider_mode) {Slidey.display();} 
    
     if (neighbourhood_mode) 
     {
      // Zero so the editor is drawn from y 0, matching the click test in mousePressed; it is
      // restored when the editor closes.
      height_diff = 0;
      nNet.display_N(scnx,scny);
      fill(0);
      // The two lines draw an X over cell (3,3), the cell that maps to offset (0,0), Self.
      line(shift+3*scnx,3*scny,shift+4*scnx,4*scny);
      line(shift+4*scnx,3*scny,shift+3*scnx,4*scny);
      stroke(255);
      // Covers the label painted earlier this frame with DONE.
      fill(0); rect(b_n_x,b_n_y,b_n_w,b_n_h);
      fill(255,0,0); textFont(buttons,10);
      text("DONE",b_n_x+round(0.125f*b_n_w),b_n_y+round(0.125f*b_n_h),round(0.75f*b_n_w),round(0.85f*b_n_h));
      stroke(0);
     }
    
    if (about_mode)
    {
      stroke(0);
      // With appw 853 and apph 533, the box starts at (278, 66) and is 399 by 399.
      fill(255); rect(shift+5*appw/64-1,apph/8,15*appw/32,3*apph/4); fill(0); 
      textFont(font,14); text(text_about,shift+5*appw/64+5,apph/8,15*appw/32-5,3*apph/4); textFont(font,10);
    }
     
  }

  /**
   * A 2D int grid indexed [column][row], with a same-sized temp array so that a generation is
   * computed only from the previous one; S holds colour codes 0 to 2, and nNet holds 0/1 marks for
   * the neighbourhood editor.
   */
  class Network
  {    
      int x, y;
      int [][] network, temp;
     
      Network (int x, int y)
      {
        this.x = x; this.y = y;
        network  = new int[this.x][this.y];
        temp  = new int[this.x][this.y];
      }
     
      public void white()
      {
       for(int i=0; i<x; i++)
       {
        for(int j=0; j<y; j++)
         {
         network[i][j] = 0; // this sets cells to white
         }
       }
      }
     
      /**
       * Maps a pixel to an editor cell and toggles its mark, e.g. px = 213 + 80 gives column
       * floor(80/76) = 1; the caller must keep the point inside the 532-px square or the index
       * goes out of bounds.
       */
      public void select_square(int px, int py)
      {
        int col=floor((float)(px-shift)/scnx); int row=floor((float)(py)/scny);
        network[col][row] = ( network[col][row] + 1 ) % 2;                
      }
        
      /**
       * Writes each marked cell as an offset from centre (3,3) in column-major order and returns
       * the count, which mousePressed stores in N; e.g. cell (4,2) becomes (1,-1), north-east.
       * With no marks it returns 0, and entries past the count are left in place but are not read.
       */
      public int set_neighbours()
      {
        int count=0;
        for( int i=0; i<neighbourhood_size; i++ ){
           for( int j=0; j<neighbourhood_size; j++ ){
               if( network[i][j]==1 ){                   
                   neighbours_x[count] = i-3;
                   neighbours_y[count]=  j-3;
                   count+=1;
                   }         
                 }    
               }
        return count;
      }  
     
      /**
       * One random draw per cell sets its colour: with weights 0.2 red and 0.3 blue, r < 0.2 gives
       * red (2), 0.2 ≤ r < 0.5 gives blue (0), and the rest gives yellow (1).
       */
      public void seed()
      {
       float r;
       for(int i=0; i<x; i++)
       {
        for(int j=0; j<y; j++)
         {
         r=random(1.0f);
         if( r>=weight_red ){ if (r<weight_red+weight_blue){ network[i][j] = 0;}else{network[i][j]=1;}}
         else {network[i][j] = 2;}
         }
       }        
      }
    
    
      /**
       * Synchronous update: every cell counts the colours at its N wrapped offsets, takes a strict
       * majority, then applies noise, with results written to temp and copied back only after all
       * cells are done.
       */
      public void evolve ()
      {    
        
        for(int i =0; i < x; i++)
        { 
          for(int j =0; j < y; j++)
          {
          
       
            red=0; blue=0; yellow=0; majority=10;
          
            for(int k=0; k<N;k++)
            {
              ndistx = neighbours_x[k];
              ndisty = neighbours_y[k];
              
              if( network[xcor(i+ndistx)][ycor(j+ndisty)]==0)
              {
                blue+=1;
              }
              else if (network[xcor(i+ndistx)][ycor(j+ndisty)]==2)
              {
                red+=1;
              }
              
            } // end FOR neighbours
            
          // Valid because codes are only 0 to 2, so whatever is neither blue nor red is yellow.
          yellow=N-blue-red;           
          
          // Strict majority only: with N = 3, two red and one blue gives red, while one of each
          // leaves majority at 10; with N = 0 all counts are 0, so there is never a majority.
          if (red>blue&&red>yellow){majority=2;}
          else if(blue>red&&blue>yellow){majority=0;}
          else if(yellow>red&&yellow>blue){majority=1;}
          
          // With no strict leader, the cell keeps its current code.
          if(majority!=10){temp[i][j]=majority;} else {temp[i][j] = network[i][j];}
          
          float r = random(1.0f);
          // r < λ/2 shifts the code by +1 mod 3 (blue to yellow to red to blue), and λ/2 ≤ r < λ
          // shifts it by +2; with λ 0.05 each shift has a 2.5% chance.
          if( r < lambda/2.0f ){temp[i][j] = (temp[i][j]+1)%3;}
          else if( r < lambda ){temp[i][j] = (temp[i][j]+2)%3;}
          
        } // end FOR y
      } // end FOR x
      
      
        
      // Copying only after the full sweep keeps reads within this generation on old values; temp
      // is zeroed as it goes.
      for(int i = 0; i<x; i++) {for(int j = 0; j<y; j++) {network[i][j]=temp[i][j]; temp[i][j]=0;}} 
      
      } // end evolve
         
      
      /**
       * Each cell is filled red first and repainted for codes 0 and 1, so code 2 shows as red.
       */
      public void display(int cellW, int cellH)
      {
       for(int i=0; i<x; i++){
        for(int j=0; j<y; j++){
        fill(255,0,0); rect(cellW*i+shift,j*cellH+height_diff,cellW,cellH);
        if(network[i][j]==0){fill(0,0,255); rect(cellW*i+shift,j*cellH+height_diff,cellW,cellH);}
        else if(network[i][j]==1){fill(246,250,53); rect(cellW*i+shift,j*cellH+height_diff,cellW,cellH);}
       }
      }
     }
     
     /**
      * Marked editor cells show red over a near-white background; height_diff is 0 while the
      * editor is open.
      */
     public void display_N(int cellW, int cellH)
     {
      for(int i=0; i<x; i++){
       for(int j=0; j<y; j++){
        fill(250,245,245); rect(cellW*i+shift,j*cellH+height_diff,cellW,cellH);
        if(network[i][j]==1){fill(255,0,0); rect(cellW*i+shift,j*cellH+height_diff,cellW,cellH);}
       }
      }
     }
  
   }
  
  /**
   * Circular button centred at (x, y) with diameter d.
   */
  class RoundButton 
  {
    int x; int y; float d;
    RoundButton (int xs, int ys, float ds) {x=xs; y=ys; d=ds;}
    public boolean over()
    {
      float disX = x -mouseX;
      float disY = y - mouseY;
      // Inside only if strictly closer than the radius: 27 px for d = 54.
      if(sqrt(sq(disX) + sq(disY)) < d/2 ) 
      {
      return true;
      }
      else 
      {
      return false;
      }
    }
    
    public void settext(String onText, String offText, boolean on)
    {
      // Green with onText when on, red with offText otherwise; the text is centred because setup
      // sets textAlign(CENTER, CENTER).
      if (on==true) {fill(0,255,0); ellipse(x,y,d,d); fill(0); text(onText,x,y);}  
      else  {fill(255,0,0); ellipse(x,y,d,d); fill(0); text(offText,x,y);}
    }      
    public void colour(boolean on)
    {
      if (on == true) {fill(255, 0, 0); ellipse(x, y, d, d);}  
      else { fill(0, 250, 0); ellipse(x, y, d, d);}
    }
    
    public void display()
    {     
        fill(255); ellipse(x, y, d, d);
    }
    
    
     
  }
  
  
  /**
   * Rectangle button with its top-left corner at (x, y).
   */
  class RectButton 
  {
    int x; int y; int width; int height;
    RectButton (int xs, int ys, int ws, int hs) {x=xs; y=ys; width=ws; height=hs;}
    public boolean over()
    {
      // Edges are inclusive, so the hit area spans x to x + width.
      if ((mouseX >= x) && (mouseX <= (x + width)) && (mouseY >= y) && (mouseY <= (y + height))) 
      { return true; }
      else 
      { return false; }
    }
    
    public void settext(String onText, String offText, boolean on)
    {
      // White box with a black label inset by 1/8 of the width and height.
      fill(255); rect(x,y,width,height); fill(0);
      if (on==true) {  text(onText,x+round(0.125f*width),y+round(0.125f*height),round(0.75f*width),round(0.85f*height));}  
      else  {   text(offText,x+round(0.125f*width),y+round(0.125f*height),round(0.75f*width),round(0.85f*height));}
    }
    
    public void colour(boolean on)
    {
      if (on == true) {fill(200, 0, 0); rect(x, y, width, height);}  
      else { fill(0, 200, 0); rect(x, y, width, height);}
    }
    
    public void display()
    {     
        fill(255); rect(x, y, width, height);
    }
    
    /**
     * Read by the Slider constructor to reuse the button's rectangle as its DONE area.
     */
    public int getx() {return x;}
    public int gety() {return y;}
    public int getwidth() {return width;}
    public int getheight() {return height;}
  }
    
    
   /**
    * Same geometry and hit test as RectButton, but painted black with red text, and used for
    * headings.
    */
   class RectButton_text
   {
   
    int x; int y; int width; int height;
    RectButton_text (int x, int y, int width, int height)
    { 
      this.x=x; this.y=y; this.width=width; this.height=height;
    }    
    
    
    public boolean over()
    {
      if ((mouseX >= x) && (mouseX <= (x + width)) && (mouseY >= y) && (mouseY <= (y + height))) 
      { return true; }
      else 
      { return false; }
    }
    
    public void settext(String onText, String offText, boolean on)
     {
      fill(0); rect(x,y,width,height); fill(255,0,0);
      if (on==true) {  text(onText,x+round(0.125f*width),y+round(0.125f*height),round(0.75f*width),round(0.85f*height));}  
      else  {   text(offText,x+round(0.125f*width),y+round(0.125f*height),round(0.75f*width),round(0.85f*height));}
     }
    
    public void colour(boolean on)
    {
      if (on == true) {fill(200, 0, 0); rect(x, y, width, height);}  
      else { fill(0, 200, 0); rect(x, y, width, height);}
    }
    
    public void display()
    {     
        fill(255); rect(x, y, width, height);
    }
    
    public int getx() {return x;}
    public int gety() {return y;}
    public int getwidth() {return width;}
    public int getheight() {return height;}
  
   }
   
  /**
   * range is the number of selectable steps; xpos is the handle's pixel offset from the bar's left
   * end; bx, by, bwidth and bheight are the owning button's rectangle.
   */
  class Slider
  {
   
   float min, max, range, value;
   int xpos, bx, by, bwidth,bheight;
   String label;
   
   Slider (float min, float max, float range, String label, float value, RectButton button)   
   {
     this.min=min;
     this.max=max;
     this.range=range;
     this.label=label;
     this.value=value;
     // appw*3*5/32 is integer arithmetic, 12795/32 = 399, the bar length; a frequency of 50 on 1
     // to 100 gives round(399*49/99) = round(197.48) = 197.
     xpos = round( (appw*3*5/32)*(this.value-this.min)/(this.max-this.min) );
     bx = button.getx(); by = button.gety(); bwidth = button.getwidth(); bheight = button.getheight();
     
   } 
   /**
    * Overpaints the owning button with DONE, then draws the label, value, bar and handle in CENTER
    * mode, restoring CORNER at the end because the rest of the drawing assumes it.
    */
   public void display()
    {
     
     String valueText = ""+value;      
     rectMode(CORNER);            
     stroke(255); fill(0); rect(bx, by, bwidth, bheight);
     fill(255,0,0); textFont(buttons,10);
     text("DONE",bx+round(0.125f*bwidth),by+round(0.125f*bheight),round(0.75f*bwidth),round(0.85f*bheight));
     
     rectMode(CENTER); 
     textFont(font,20);
     stroke(255); fill(0); rect(round(shift+5*appw/8/2),round(apph/6),round(5*appw/8/2),round(apph/6));
     fill(255,0,0); textFont(font,14); text(label,round(shift+5*appw/8/2),round(apph/6),round(5*appw/8/2),round(apph/3)); 
     textFont(font,20);
     
     stroke(255); fill(0); rect(shift+5*appw/8/2,apph/2,5*appw/8/3,apph/3); fill(255); text(valueText,round(shift+5*appw/8/2),round(apph/2),round(5*appw/8/2),round(apph/3));       
     
     textFont(font,20);
     stroke(255); fill(0);
     // The bar is centred at 213 + 266 = 479 and is 399 px wide, so its left end is 279 = shift +
     // 66, the origin that xpos counts from.
     rect(shift+5*appw/8/2,apph*11/12,(5*appw/8*3/4),5);
     stroke(255); fill(0);
     rect(shift+xpos+5*appw/8*1/8,apph*11/12,20,30);
     
     rectMode(CORNER); stroke(0);
     textFont(font,10);
    }
   public boolean over_slidebar(int mx, int my)
   {
     // Grabbable within 50 px horizontally of the handle and within 50 px vertically of the bar's
     // y, which is 533*11/12 = 488.
     if ( shift+xpos+5*appw/8/8-50 <= mx && shift+xpos+5*appw/8/8+50 >= mx &&
          apph*11/12+50 >= my && apph*11/12-50 <= my )
     {return true;
     }
     else
     {return false;}
   }
   
   public void update_slidebar(int mx)
   {
     // Worked case for the frequency slider: maxw = 401.84, s = 4.018, dv = 1; mx = 479 gives xpos
     // 200, floor(49.77) = 49, value 50. At xpos 400, floor(99.54) = 99 gives 100, so the extra 2
     // px in maxw keep the step index at most range - 1.
     xpos = mx-shift-5*appw/8/8;
     float maxw = (5.0f*appw/8.0f*3.0f/4.0f)+2.0f;
     float s = maxw/range;
     float dv = (max-min)/(range-1);
    
     value = min + dv*floor(xpos/s);
     // Rounded to two decimals, so weight steps read like 0.34.
     value = round(value*100)/100.0f;
     
   }
   public float return_value() {return value;}
   
  }

  /**
   * The first matching test handles the click, so order matters; a click matching nothing lands in
   * the last branch and reseeds.
   */
  public void mousePressed() {
  
     
    if(RB1.over())
    {
      // Toggles running; in on-click mode draw clears it again after one step.
      ready_to_run=!ready_to_run;
      
      if(evolution_on_click==true)
      {
        mouse_clicked=true;
      }
      
    } 
    else if(RBinit.over())
    {
     // Reseeds on the next frame and stops evolution.
     initialised = true;
      ready_to_run = false;
    }
    else if(RB2.over())
    {
      exit();
    }
    else if(B_display_frequency.over())
    {
      single_iteration=!single_iteration;
    }
    else if(B_evolution_on_click.over())
    {
      evolution_on_click=!evolution_on_click;
      ready_to_run=false;
    }
    else if(B_change_neighbourhood.over())
    {
      // On closing the editor, the marked offsets become the neighbourhood and N their count; S is
      // reseeded, and the centring offset that draw zeroed is restored.
      if (neighbourhood_mode) { initialised = true; N = nNet.set_neighbours();
                                height_diff = floor((apph-(scy*h))/2.0f);}
      neighbourhood_mode = !neighbourhood_mode;
    } 
    else if (neighbourhood_mode == true && mouseX >= shift && mouseX < shift+largex  && mouseY >= 0 && mouseY < largey)
    {
      nNet.select_square(mouseX,mouseY);
    }   
    else if(B_framerate.over())
    {
      // The same button both opens and closes a slider. On closing, the value is read from this
      // button's own slider, so a different slider left open is closed without applying its value.
      // Slidey is then pointed at this button's slider for the next opening.
      slider_mode=!slider_mode;
      if (slider_mode==false) 
      {
        update_frequency = (int)S_evolution_frequency.return_value();      
        // E.g. a slider value of 25 gives round(50/25) = 2 frames per step.
        update_ratio = round(((float)myFrameRate)/update_frequency);
        S.display(scx,scy);
      }    
      Slidey = S_evolution_frequency;
    }
    
    else if (B_initial_weight_on_red.over()) 
    {
     
     slider_mode = !slider_mode;
     if (slider_mode == false) 
     {weight_red = S_initial_weight_on_red.return_value(); if (weight_red+weight_blue>1.0f)
                                          {
                                            weight_blue=1.0f-weight_red;                                                                                                               
                                          }
                                          initialised = true;
      }    
     Slidey = S_initial_weight_on_red;
    } 
    else if (B_initial_weight_on_blue.over()) 
    {     
     slider_mode = !slider_mode;
     if (slider_mode == false) 
     {weight_blue = S_initial_weight_on_blue.return_value();
                                          initialised = true;
      }   
     // Rebuilt on every click so its upper bound follows the current red weight and the handle
     // starts at the current blue weight.
     S_initial_weight_on_blue = new Slider(0.0f,(1.0f-weight_red),(ceil((1.0f-weight_red)*100)+1),"Set Initial Weight on Blue", weight_blue, B_initial_weight_on_blue);
     Slidey = S_initial_weight_on_blue;
    } 
    else if (B_lambda.over()) 
    {     
     slider_mode = !slider_mode;
     if (slider_mode == false) 
     {lambda = S_lambda.return_value();}    
     Slidey = S_lambda;
    } 
    
    else if (B_set_network_size.over())
    {
     // Three clicks: open the width slider, store the width and switch to the height slider, then
     // apply both.
     if (slider_mode == false && setting_width == true)
     {
      slider_mode=true;
      Slidey = S_set_network_width;}
     else if (slider_mode == true && setting_width == true) 
     {
      setting_width = false; setting_height = true;
      temp_w = (int)S_set_network_width.return_value();
      // The width is held in temp_w and temp_scx, so the live grid stays unchanged until the
      // height is confirmed.
      temp_scx = floor((sw*width_as_fraction)/temp_w);
     
      Slidey = S_set_network_height;
     }
     else if (slider_mode==true && setting_height == true)
     {
      // sh/h is integer division, e.g. h = 40 gives 13; the new Network starts at zero and is
      // seeded on the next frame because initialised is set.
      w = temp_w; scx = temp_scx; h = (int)S_set_network_height.return_value(); scy = floor(sh/h);
      setting_width = true; setting_height = false; slider_mode = false; S = new Network(w, h ); height_diff = floor((apph-(scy*h))/2.0f);
      initialised = true;
     }
    }
    else if ((mouseX >= B_about_x) && (mouseX <= (B_about_x + B_about_width)) && (mouseY >= B_about_y) && (mouseY <= (B_about_y + B_about_height)) )
    {
       about_mode = !about_mode;
    } 
    
    else if (slider_mode==false && about_mode==false)
    {
      initialised = true;
    
    }
    
    
   

  }
  
  public void mouseDragged()
  {
    // Moves the handle only while a slider is open, the pointer is near the handle, and it lies
    // within the bar.
    if (slider_mode==true && Slidey.over_slidebar(mouseX,mouseY) && mouse_within_range(mouseX))
    { 
      Slidey.update_slidebar(mouseX);
    }
  }
  
  public boolean mouse_within_range(int mx)
  {
    // For sw 853 this is x 279 to 679, keeping xpos between 0 and 400 so values stay within min to
    // max.
    if (mx <= shift+5*appw/8*7/8 && mx >= shift+5*appw/8/8) {return true;}
    else {return false;}
  }


  /**
   * Wraps by repeated adding or subtracting, so offsets larger than the grid also land inside:
   * with w 40, -1 becomes 39 and 40 becomes 0; with w 1, -3 becomes 0.
   */
  public int xcor(int v){while(v<0){v+=w;} while(v>w-1){v-=w;} return v;}
  public int ycor(int v){while(v<0){v+=h;} while(v>h-1){v-=h;} return v;}

  /**
   * Starts the sketch full-screen in present mode through PApplet.main, naming this class.
   */
  public static void main(String[] _args) {
    PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "PCA_Three_v2" });
    
  }
}
