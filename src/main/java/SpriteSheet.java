import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	Image image;
	int	state = -1;
	byte[] head;
	byte[] body;
	byte[][] frames;
	byte[][] frameData;
	byte[]  frameCounts;
	byte[]  palette;
	short[] offsets;
      
	/**
	 * Maps the state code to one of the shared GameCanvas images. Codes outside 0-10, including
	 * the initial -1, leave image unchanged. The result is always true.
	 */
	final boolean updateImage(){
		switch(state){
			case 0:
				image = GameCanvas.player1Image;
				break;
			case 3:
				image = GameCanvas.player2Image;
				break;
			case 4:
				image = GameCanvas.player3Image;
				break;
			case 1:
				image = GameCanvas.ceoImage;
				break;
			case 2:
				image = GameCanvas.potionImage;
				break;
			case 5:
				image = GameCanvas.skillImage;
				break;
			case 6:
				image = GameCanvas.fireImage;
				break;
			case 7:
				image = GameCanvas.windImage;
				break;
			case 8:
				image = GameCanvas.npc0Image;
				break;
			case 9:
				image = GameCanvas.npc1Image;
				break;
			case 10:
				image = GameCanvas.npc2Image;
				break;
			}
		return true;
	}

	

          /**
           * Returns -1 when frame or n is out of range. Entries are stored in pairs, so n selects
           * the even index n*2; n=3 reads index 6.
           */
          public final int getFrameValue(int frame,int n){
            if(frame<0 ||frame>= frameCounts.length) return -1;
            if(n<0 || n>= frameCounts[frame]) return -1;
            return (int)frameData[frame][n<<1];
          }
        
        
        
}
