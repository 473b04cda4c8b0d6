package com.om.html.htmlimage;

public final class R {
	public static final class attr {
        public static final int shapeType=0x7f0100d7;

        public static final int scaleType=0x7f0100d8;
        
        public static final int ratio_tensility=0x7f0100d9;
        
        public static final int radius=0x7f0100da;

        public static final int radiusX=0x7f0100db;

        public static final int radiusY=0x7f0100dc;
        
        public static final int startPointX=0x7f0100dd;
        
        public static final int startPointY=0x7f0100de;
		
        public static final int numStar = 0x7f0100f4;
        
        public static final int  offStarColor = 0x7f0100f5;
        
        public static final int  onStarColor = 0x7f0100f6;
        
        public static final int  maxValue = 0x7f0100f7;
        
        public static final int  rating = 0x7f0100f8;
	}
	
	
	public static final class string {
		public static final int app_name=0x7f070035;
	}
	
	public static final class styleable {
        public static final int[] HtmlImage={
        	0x7f0100d7, 0x7f0100d8,
        	0x7f0100d9, 0x7f0100da,
        	0x7f0100db, 0x7f0100dc,
        	0x7f0100dd, 0x7f0100de };
			

        public static final int  HtmlImage_shapeType = 0;
        
        public static final int  HtmlImage_scaleType=1;
        
        public static final int  HtmlImage_radius = 3;
        
        public static final int  HtmlImage_radiusX = 4;
        
        public static final int  HtmlImage_radiusY = 5;

        public static final int  HtmlImage_ratio_tensility = 2;

        public static final int  HtmlImage_startPointX  = 6;
        
        public static final int  HtmlImage_startPointY  = 7;
        
        public static final int RatingStar_numStar = 0;
        
        public static final int RatingStar_offStarColor = 1;
        
        public static final int RatingStar_onStarColor = 2;
        
        public static final int RatingStar_maxValue = 3;
		
        public static final int RatingStar_rating = 4;
        
        public static final int[] RatingStar = {
                0x7f0100f4, 0x7f0100f5,
                0x7f0100f6, 0x7f0100f7,
                0x7f0100f8
      	};
	}
	

	public static final class id {
		
		public static final int none = 0x7f0e0014;
		
		public static final int width = 0x7f0e003c;
		
		public static final int height = 0x7f0e003b;

		public static final int center = 0x7f0e0027;
		
		public static final int top = 0x7f0e002f;
		
		public static final int center_vertical = 0x7f0e0029;

		public static final int bottom = 0x7f0e0026;

		public static final int left = 0x7f0e002c;

		public static final int right = 0x7f0e002d;

		public static final int rectangle = 0x7f0e0039;
		
		
		public static final int round_rectangle = 0x7f0e003a;

		public static final int circle = 0x7f0e0038;

		public static final int center_horizontal = 0x7f0e0028;
	
	}

}
